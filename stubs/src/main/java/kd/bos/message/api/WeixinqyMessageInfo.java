/* Stand-in for the host platform: a message or to-do for the enterprise chat app. */
package kd.bos.message.api;

import java.util.HashMap;
import java.util.Map;

public class WeixinqyMessageInfo {

	private Long msgId;
	private boolean toAlluser;
	private String userIds;
	private String title;
	private String content;
	private String msgType;
	private boolean linkMsg;
	private String msgUrl;
	private Map<String, Object> params;

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public boolean getToAlluser() {
		return toAlluser;
	}

	public void setToAlluser(boolean toAlluser) {
		this.toAlluser = toAlluser;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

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

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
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

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}


	public void addParam(String key, Object value) {
		if (params == null) {
			params = new HashMap<>();
		}
		params.put(key, value);
	}
}
