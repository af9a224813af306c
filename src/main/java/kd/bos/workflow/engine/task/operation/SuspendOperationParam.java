/*
 * A serializable bean for suspending or resuming tasks: the task ids, the operating user's id, a
 * flag for the direction and a multilingual reason. It has no checks, and the list is stored as
 * passed.
 */
package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A request to suspend (or resume) tasks: the tasks, who does it, whether to suspend, and why.
 */
public class SuspendOperationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> taskIds;
	private Long operaterId;
	/**
	 * A primitive, so it reads as false when never set, unlike the other fields, which read as
	 * null.
	 */
	private boolean suspendTask;
	private ILocaleString suspendReason;

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public Long getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(Long operaterId) {
		this.operaterId = operaterId;
	}

	public boolean isSuspendTask() {
		return suspendTask;
	}

	public void setSuspendTask(boolean suspendTask) {
		this.suspendTask = suspendTask;
	}

	public ILocaleString getSuspendReason() {
		return suspendReason;
	}

	public void setSuspendReason(ILocaleString suspendReason) {
		this.suspendReason = suspendReason;
	}

}
