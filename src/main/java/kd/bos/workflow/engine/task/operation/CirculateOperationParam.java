/*
 * A serializable bean carrying a circulation request: the task ids, the operating user's id, the
 * ids of the receiving users and a multilingual message. It has no checks. Lists are stored as
 * passed, without copying, and any field never set reads as null.
 */
package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A request to circulate tasks: the tasks, who circulates them, to whom, with which message.
 */
public class CirculateOperationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> taskIds;
	private Long operaterId;
	private List<Long> circulateUserIds;
	private ILocaleString circulateMsg;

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

	public List<Long> getCirculateUserIds() {
		return circulateUserIds;
	}

	public void setCirculateUserIds(List<Long> circulateUserIds) {
		this.circulateUserIds = circulateUserIds;
	}

	public ILocaleString getCirculateMsg() {
		return circulateMsg;
	}

	public void setCirculateMsg(ILocaleString circulateMsg) {
		this.circulateMsg = circulateMsg;
	}

}
