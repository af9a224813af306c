/* Stand-in for the host platform: a schedule message; its body carries the job under "job". */
package kd.bos.schedule.api;

import java.util.Map;

public class MessageInfo {

	private String title;
	private String taskId;
	private MessageType messageType;
	private String tenantId;
	private String accountId;
	private Map<String, Object> body;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Map<String, Object> getBody() {
		return body;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	/** The job the body carries. */
	public JobInfo fetchJobInfo() {
		return body == null ? null : (JobInfo) body.get("job");
	}
}
