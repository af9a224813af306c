/* Stand-in for the host platform: the operations on a chat-app message. */
package kd.bos.message.api;

public enum DingdingMsgOperateType {
	CREATE("create"), UPDATE("update");

	private final String number;

	DingdingMsgOperateType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
