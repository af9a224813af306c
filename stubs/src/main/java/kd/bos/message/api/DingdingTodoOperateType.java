/* Stand-in for the host platform: the operations on a chat-app to-do. */
package kd.bos.message.api;

public enum DingdingTodoOperateType {
	CREATE("create"), DEAL("deal"), DELETE("delete");

	private final String number;

	DingdingTodoOperateType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
