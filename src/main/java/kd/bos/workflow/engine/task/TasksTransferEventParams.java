/*
 * Holds one task's id, its ownerId list, business key, bill number and entity number. All five are
 * null until set, and toString() prints them in that order.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * What the task-transferred event carries for one task: the task, its former handlers and its bill.
 */
public class TasksTransferEventParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	/**
	 * A list of any number of Long ids despite the singular name. The setter stores the caller's
	 * list itself, so later changes by the caller show here.
	 */
	private List<Long> ownerId;
	private String businessKey;
	private String billNo;
	private String entityNumber;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public List<Long> getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(List<Long> ownerId) {
		this.ownerId = ownerId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	public String toString() {
		return "TasksTransferEventParams [taskId=" + taskId + ", ownerId=" + ownerId + ", businessKey=" + businessKey + ", billNo=" + billNo + ", entityNumber=" + entityNumber + "]";
	}

}
