/*
 * A serializable bean for completing tasks. It holds the operating user's id, the number of the
 * chosen decision option and a multilingual audit message, with no checks. It has no task id field
 * of its own, and every field reads as null until set.
 */
package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A request to complete tasks: who completes them, with which decision and opinion.
 */
public class CompleteOperationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long operaterId;
	private String decOptionNumber;
	private ILocaleString auditMessage;

	public Long getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(Long operaterId) {
		this.operaterId = operaterId;
	}

	public String getDecOptionNumber() {
		return decOptionNumber;
	}

	public void setDecOptionNumber(String decOptionNumber) {
		this.decOptionNumber = decOptionNumber;
	}

	public ILocaleString getAuditMessage() {
		return auditMessage;
	}

	public void setAuditMessage(ILocaleString auditMessage) {
		this.auditMessage = auditMessage;
	}

}
