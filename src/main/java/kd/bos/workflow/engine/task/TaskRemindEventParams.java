/*
 * Holds one task's id, bill number, business key and entity number plus the reminderUserIds list,
 * all null until set. The list is stored as given, not copied, and toString() prints it through
 * the list's own toString, for example [1001, 1002].
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * What the task-reminded event carries for one task.
 */
public class TaskRemindEventParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private String billNo;
	private String businessKey;
	private String entityNumber;
	/**
	 * Unlike the receiver lists of the message beans, this list has no empty default, so a reader
	 * must handle null.
	 */
	private List<Long> reminderUserIds;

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

	public List<Long> getReminderUserIds() {
		return reminderUserIds;
	}

	public void setReminderUserIds(List<Long> reminderUserIds) {
		this.reminderUserIds = reminderUserIds;
	}

	@Override
	public String toString() {
		return "TaskRemindEventParams [taskId=" + taskId + ", billNo=" + billNo + ", businessKey=" + businessKey + ", entityNumber=" + entityNumber + ", reminderUserIds=" + reminderUserIds + "]";
	}

}
