package kd.bos.workflow.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A vote given outside the engine on a joint approval node, to be recorded as a completed child task:
 * the process instance, the node, the voter, the decision and the opinion.
 */
public class AddYunzhijiaTaskParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long procInstId;
	private String actId;
	private Long assigneeId;
	private String auditNumber;
	private ILocaleString approvalMsg;

	public Long getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(Long procInstId) {
		this.procInstId = procInstId;
	}

	public String getActId() {
		return actId;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	public String getAuditNumber() {
		return auditNumber;
	}

	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	public ILocaleString getApprovalMsg() {
		return approvalMsg;
	}

	public void setApprovalMsg(ILocaleString approvalMsg) {
		this.approvalMsg = approvalMsg;
	}

	@Override
	public String toString() {
		return "AddYunzhijiaTaskParam [procInstId=" + procInstId + ", actId=" + actId + ", assigneeId=" + assigneeId + ", auditNumber=" + auditNumber + "]";
	}

}
