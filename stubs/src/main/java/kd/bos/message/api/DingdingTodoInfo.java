/* Stand-in for the host platform: a to-do for the chat app. */
package kd.bos.message.api;

public class DingdingTodoInfo {

	private String title;
	private String content;
	private String originatorUserId;
	private String userId;
	private String todoUrl;
	private String todoType;
	private boolean hasDingTpl;
	private String tplProcessCode;
	private String tplName;
	private String tplDescription;
	private String processInstanceId;
	private Long taskId;
	private String instanceUrl;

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

	public String getOriginatorUserId() {
		return originatorUserId;
	}

	public void setOriginatorUserId(String originatorUserId) {
		this.originatorUserId = originatorUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTodoUrl() {
		return todoUrl;
	}

	public void setTodoUrl(String todoUrl) {
		this.todoUrl = todoUrl;
	}

	public String getTodoType() {
		return todoType;
	}

	public void setTodoType(String todoType) {
		this.todoType = todoType;
	}

	public boolean getHasDingTpl() {
		return hasDingTpl;
	}

	public void setHasDingTpl(boolean hasDingTpl) {
		this.hasDingTpl = hasDingTpl;
	}

	public String getTplProcessCode() {
		return tplProcessCode;
	}

	public void setTplProcessCode(String tplProcessCode) {
		this.tplProcessCode = tplProcessCode;
	}

	public String getTplName() {
		return tplName;
	}

	public void setTplName(String tplName) {
		this.tplName = tplName;
	}

	public String getTplDescription() {
		return tplDescription;
	}

	public void setTplDescription(String tplDescription) {
		this.tplDescription = tplDescription;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}


	public DingdingTodoInfo setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
		return this;
	}
}
