/* Stand-in for the host platform: a message for the chat app. */
package kd.bos.message.api;

public class DingdingMessageInfo {

	private String title;
	private String content;
	private String userIds;
	private boolean linkMsg;
	private String msgUrl;
	private boolean openInDing;
	private String messageType;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public boolean getLinkMsg() {
		return linkMsg;
	}

	public void setLinkMsg(boolean linkMsg) {
		this.linkMsg = linkMsg;
	}

	public String getMsgUrl() {
		return msgUrl;
	}

	public void setMsgUrl(String msgUrl) {
		this.msgUrl = msgUrl;
	}

	public boolean getOpenInDing() {
		return openInDing;
	}

	public void setOpenInDing(boolean openInDing) {
		this.openInDing = openInDing;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
