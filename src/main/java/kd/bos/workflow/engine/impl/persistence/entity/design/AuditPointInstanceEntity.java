/*
 * Declares the accessors of one audit point record tied to a process instance, execution, activity
 * instance and task. It carries the point's sequence, business key and entity number, condition,
 * display name and description with its expression, business rule and check result, failed reason
 * with its expression, assignee, and creator and modifier ids. Localized text is typed as
 * ILocaleString, and yes-or-no settings are Boolean objects rather than primitives.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface AuditPointInstanceEntity extends Entity {

	/**
	 * Primitive int, so it can never be null; the implementation treats zero as unset when
	 * building its persistent state.
	 */
	int getAuditPointSeq();

	void setAuditPointSeq(int auditPointSeq);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	/**
	 * Re-declared from Entity so that setExecutionId below pairs with it on this interface.
	 */
	@Override
	Long getExecutionId();

	void setExecutionId(Long executionId);

	Long getActivityInstanceId();

	void setActivityInstanceId(Long activityInstanceId);

	Long getTaskId();

	void setTaskId(Long taskId);

	String getActId();

	void setActId(String actId);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getType();

	void setType(String type);

	String getCondition();

	void setCondition(String condition);

	/**
	 * Boolean rather than boolean, so null is a legal value alongside true and false.
	 */
	Boolean isDisplay();

	void setDisplay(Boolean isDisplay);

	ILocaleString getDisplayname();

	void setDisplayname(ILocaleString displayName);

	ILocaleString getDescriptionExpression();

	void setDescriptionExpression(ILocaleString descriptionExpression);

	@Override
	ILocaleString getDescription();

	void setDescription(ILocaleString description);

	String getBusinessRule();

	void setBusinessRule(String businessRule);

	String getCheckResult();

	void setCheckResult(String checkResult);

	Boolean isNeedReason();

	void setNeedReason(Boolean isNeedReason);

	ILocaleString getFailedReasonExpression();

	void setFailedReasonExpression(ILocaleString failedReasonExpression);

	ILocaleString getFailedReason();

	void setFailedReason(ILocaleString failedReason);

	Boolean isNeedMark();

	void setNeedMark(Boolean isNeedMark);

	Boolean isImmediately();

	void setImmediately(Boolean isImmediately);

	Long getAssigneeId();

	void setAssigneeId(Long assigneeId);

	ILocaleString getAssigneeName();

	void setAssigneeName(ILocaleString assigneeName);

	Long getCreaterId();

	void setCreaterId(Long createrId);

	Long getModifierId();

	void setModifierId(Long modifierId);
}
