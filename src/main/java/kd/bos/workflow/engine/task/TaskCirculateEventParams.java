/*
 * Holds the task id, bill number, business key and entity number of one task as a mutable bean
 * with no defaults, so every field is null until set. toString() prints the four fields in
 * declaration order and shows null ones as the word null.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * What the task-circulated event carries for one task.
 */
public class TaskCirculateEventParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private String billNo;
	private String businessKey;
	private String entityNumber;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	public String toString() {
		return "TaskCirculateEventParams [taskId=" + taskId + ", billNo=" + billNo + ", businessKey=" + businessKey + ", entityNumber=" + entityNumber + "]";
	}

}
