/* Stand-in for the host platform: a system notice shown to users. */
package kd.bos.basmsg.api;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {

	private Long id;
	private String title;
	private String content;
	private ILocaleString messageTitle;
	private ILocaleString messageContent;
	private Boolean toAll;
	private List userList;
	private String showType;
	private Long timeOut;
	private String url;
	private Integer duration;
	private String msgType;
	private String clickClassName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public ILocaleString getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(ILocaleString messageTitle) {
		this.messageTitle = messageTitle;
	}

	public ILocaleString getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(ILocaleString messageContent) {
		this.messageContent = messageContent;
	}

	public Boolean getToAll() {
		return toAll;
	}

	public void setToAll(Boolean toAll) {
		this.toAll = toAll;
	}

	public List getUserList() {
		return userList;
	}

	public void setUserList(List userList) {
		this.userList = userList;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public Long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getClickClassName() {
		return clickClassName;
	}

	public void setClickClassName(String clickClassName) {
		this.clickClassName = clickClassName;
	}
}
