/*
 * Declares the getter/setter contract for one operation-log record. A record carries identifiers
 * linking it to a comment, task, node, process definition, process instance and business document,
 * plus localized texts such as owner, assignee, opinion and note. OperationLogEntityImpl backs
 * every accessor with a property of its DynamicObject, and OperationLogEntityManager returns lists
 * of this type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface OperationLogEntity extends Entity {
	////////////getter setter///////////////
	Long getCommentId();
	void setCommentId(Long commentId);
	
	String getBizIdentifyKey();
	void setBizIdentifyKey(String bizIdentifyKey);
	
	Long getTaskId();
	void setTaskId(Long taskId);
	
	String getActivityId();
	void setActivityId(String activityId);
	
	/**
	 * Step is a primitive int, so unlike the Long identifiers it cannot be null;
	 * OperationLogEntityManager.calculateLogStep also yields an int for a process instance.
	 */
	int getStep();
	void setStep(int step);
	
	Long getOwnerId();
	void setOwnerId(Long ownerId);
	
	String getAssigneeId();
	void setAssigneeId(String assigneeId);
	
	String getType();
	void setType(String type);
	
	Long getProcDefId();
	void setProcDefId(Long procDefId);
	
	Long getProcInstId();
	void setProcInstId(Long procInstId);
	
	String getBusinessKey();
	void setBusinessKey(String businessKey);
	
	String getBillNo();
	void setBillNo(String billNo);
	
	String getTerminalWay();
	void setTerminalWay(String terminalWay);
	
	ILocaleString getOwner();
	void setOwner(ILocaleString owner);
	
	ILocaleString getAssignee();
	void setAssignee(ILocaleString assignee);
	
	ILocaleString getActivityName();
	void setActivityName(ILocaleString activityName);
	/**
	 *
	 * @deprecated 已弃用，评论使用 getNOpinion
	 */
	@Deprecated
	ILocaleString getOpinion();
	/**
	 *
	 * @deprecated 已弃用，评论使用 setNOpinion
	 */
	@Deprecated
	void setOpinion(ILocaleString opinion);
	
	/**
	 * Replacement for getOpinion/setOpinion; the implementation keeps the two in separate
	 * properties, so text set through one pair is not read back through the other.
	 */
	ILocaleString getNOpinion();
	void setNOpinion(ILocaleString nOpinion);
	
	ILocaleString getNote();
	void setNote(ILocaleString note);
	
	ILocaleString getBizNote();
	void setBizNote(ILocaleString bizNote);
	
	String getResultNumber();
	void setResultNumber(String resultNumber);
	
	ILocaleString getResultName();
	void setResultName(ILocaleString resultName);
	
	String getDecisionType();
	void setDecisionType(String decisionType);
	
	Boolean getIsPublic();
	void setIsPublic(Boolean isPublic);
	
}
