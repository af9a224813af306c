/*
 * Carries one delegation request as a serializable bean of ten fields, each with a plain getter
 * and setter and no checks between them. The three flags are boxed Boolean, so each may be null,
 * true or false, and a caller must itself tell an unset flag from false. toString prints only the
 * identity, scope and time fields.
 */
package kd.bos.workflow.basedata;

import java.io.Serializable;
import java.util.Date;

/**
 * A delegation as the open API hands it in, to be saved and enabled: who delegates to whom, for which
 * bills or process, when, and whether the assignor is told and still receives the to-do tasks.
 */
public class DelegateSettingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long assignorId;
	private Long trusteeId;
	/**
	 * The scope is free text, and entraBillId and processDefinitionId are both kept whatever the
	 * scope says, so deciding which one applies is left to the reader.
	 */
	private String scope;
	private String entraBillId;
	private Long processDefinitionId;
	/**
	 * Nothing checks that startTime comes before endTime; both are stored as the mutable Date
	 * objects passed in.
	 */
	private Date startTime;
	private Date endTime;
	private Boolean sendMsgToAssignor;
	private Boolean receiveTodoTask;
	private Boolean delegateTodo;

	public Long getAssignorId() {
		return assignorId;
	}

	public void setAssignorId(Long assignorId) {
		this.assignorId = assignorId;
	}

	public Long getTrusteeId() {
		return trusteeId;
	}

	public void setTrusteeId(Long trusteeId) {
		this.trusteeId = trusteeId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getEntraBillId() {
		return entraBillId;
	}

	public void setEntraBillId(String entraBillId) {
		this.entraBillId = entraBillId;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Boolean getSendMsgToAssignor() {
		return sendMsgToAssignor;
	}

	public void setSendMsgToAssignor(Boolean sendMsgToAssignor) {
		this.sendMsgToAssignor = sendMsgToAssignor;
	}

	public Boolean getReceiveTodoTask() {
		return receiveTodoTask;
	}

	public void setReceiveTodoTask(Boolean receiveTodoTask) {
		this.receiveTodoTask = receiveTodoTask;
	}

	public Boolean getDelegateTodo() {
		return delegateTodo;
	}

	public void setDelegateTodo(Boolean delegateTodo) {
		this.delegateTodo = delegateTodo;
	}

	@Override
	public String toString() {
		// Leaves out the three Boolean flags; a null field prints as "null" through string
		// concatenation.
		return "DelegateSettingInfo [assignorId=" + assignorId + ", trusteeId=" + trusteeId + ", scope=" + scope + ", entraBillId=" + entraBillId + ", processDefinitionId=" + processDefinitionId + ", startTime=" + startTime + ", endTime=" + endTime + "]";
	}

}
