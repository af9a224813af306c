package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A handler of an earlier node taken as the sender of a message: the user, the name and the task he handled.
 */
public class SenderInfo {

	private Long assigneeId;
	private ILocaleString assignee;
	private Long taskId;

	/**
	 * Without a task id, taskId stays null.
	 */
	public SenderInfo(Long assigneeId, ILocaleString assignee) {
		this.assigneeId = assigneeId;
		this.assignee = assignee;
	}

	public SenderInfo(Long assigneeId, ILocaleString assignee, Long taskId) {
		this.assigneeId = assigneeId;
		this.assignee = assignee;
		this.taskId = taskId;
	}

	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	public ILocaleString getAssignee() {
		return assignee;
	}

	public void setAssignee(ILocaleString assignee) {
		this.assignee = assignee;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

}
