/*
 * Holds the task id, business key, entity number, audit number and bill number of one completed
 * task. All five start null and are only stored and returned. The bill number field here is named
 * billNum, while the sibling event beans use billNo, so code copying between them has to pair the
 * two names explicitly.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * What the task-completed event carries for one task.
 */
public class TaskCompleteEventParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private String businessKey;
	private String entityNumber;
	private String auditNumber;
	private String billNum;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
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

	public String getAuditNumber() {
		return auditNumber;
	}

	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	public String getBillNum() {
		return billNum;
	}

	public void setBillNum(String billNum) {
		this.billNum = billNum;
	}

	@Override
	public String toString() {
		return "TaskCompleteEventParams [taskId=" + taskId + ", businessKey=" + businessKey + ", entityNumber=" + entityNumber + ", auditNumber=" + auditNumber + ", billNum=" + billNum + "]";
	}

}
