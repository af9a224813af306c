/*
 * Records the outcome of one operation on one task as five values: operation type, status,
 * message, task id and bill number. They are set all at once through the five-argument
 * constructor, or one by one through the setters after the empty constructor. toString() prints
 * all five in declaration order.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * The outcome of one task in a batch operation: the operation, "success" or "failed", the message, and
 * the task.
 */
public class OperateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String operateType;
	/**
	 * A plain String that nothing here limits to particular values, so compare it with equals, not
	 * ==.
	 */
	private String operateStatus;
	private String operateMsg;
	private Long taskId;
	private String billNo;

	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public OperateResult() {
	}

	public OperateResult(String operateType, String operateStatus, String operateMsg, Long taskId, String billNo) {
		this.operateType = operateType;
		this.operateStatus = operateStatus;
		this.operateMsg = operateMsg;
		this.taskId = taskId;
		this.billNo = billNo;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOperateStatus() {
		return operateStatus;
	}

	public void setOperateStatus(String operateStatus) {
		this.operateStatus = operateStatus;
	}

	public String getOperateMsg() {
		return operateMsg;
	}

	public void setOperateMsg(String operateMsg) {
		this.operateMsg = operateMsg;
	}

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

	@Override
	public String toString() {
		// Null fields print as the word null. For example, new OperateResult("x", "failed", null,
		// 5L, null) prints OperateResult [operateType=x, operateStatus=failed, operateMsg=null,
		// taskId=5, billNo=null].
		return "OperateResult [operateType=" + operateType + ", operateStatus=" + operateStatus + ", operateMsg=" + operateMsg + ", taskId=" + taskId + ", billNo=" + billNo + "]";
	}

}
