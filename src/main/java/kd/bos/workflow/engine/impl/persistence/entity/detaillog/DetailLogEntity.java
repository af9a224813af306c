/*
 * Describes a detailed process log record as getter and setter pairs: Long ids for task, process
 * definition, process instance, sub-process instance, message, and the start, owner and assignee
 * ids; plain strings for keys, codes, avatars and messages; and ILocaleString for names, subjects,
 * results and the opinion. DetailLogEntityImpl backs each pair with one property whose key comes
 * from DetailLogEntityConstants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 功能：详细流程日志
 */
public interface DetailLogEntity extends Entity {

	Long getTaskId();
	void setTaskId(Long taskId);

	String getBusinessKey();
	void setBusinessKey(String businessKey);

	String getEntityNumber();
	void setEntityNumber(String entityNumber);

	/**
	 * The node business key and node entity number are separate properties from businessKey and
	 * entityNumber above, each with its own setter.
	 */
	String getNodeBusinessKey();
	void setNodeBusinessKey(String nodeBusinessKey);

	String getNodeEntityNumber();
	void setNodeEntityNumber(String nodeEntityNumber);

	ILocaleString getEntityName();
	void setEntityName( ILocaleString entityName);

	Long getProcDefId();
	void setProcDefId(Long procDefId);

	Long getProcInstId();
	void setProcInstId(Long procInstId);

	Long getSubProcessInstanceId();
	void setSubProcessInstanceId(Long subProcessInstanceId);

	String getBillNo();
	void setBillNo(String billNo);

	String getActivityId();
	/**
	 * The setter's parameter is named activityDefId, yet it sets the same property getActivityId
	 * returns.
	 */
	void setActivityId(String activityDefId);

	ILocaleString getActivityName();
	void setActivityName(ILocaleString activityName);

	ILocaleString getSubActivityName();
	void setSubActivityName(ILocaleString subActivityName);

	/**
	 * The reject activity name is a plain String, while activityName and subActivityName are
	 * ILocaleString.
	 */
	String getRejectActivityName();
	void setRejectActivityName(String rejectActivityName);

	String getRejectActivityId();
	void setRejectActivityId(String rejectActivityId);

	String getCategory();
	void setCategory(String category);

	ILocaleString getCurrentSubject();
	void setCurrentSubject( ILocaleString currentSubject);
	
	/**
	 * The getter is declared as geStartId while the setter is setStartId; implementers and callers
	 * must use these exact names.
	 */
	Long geStartId();
	void setStartId(Long startId);

	ILocaleString getStartName();
	void setStartName(ILocaleString startName);

	String getStartAvatar();
	void setStartAvatar(String startAvatar);

	Long getOwnerId();
	void setOwnerId(Long ownerId);

	ILocaleString getOwner();
	void setOwner( ILocaleString owner);

	String getOwnerAvatar();
	void setOwnerAvatar(String ownerAvatar);
	
	Long getAssigneeId();
	void setAssigneeId(Long assigneeId);

	ILocaleString getAssignee();
	void setAssignee( ILocaleString assignee);

	String getAssigneeAvatar();
	void setAssigneeAvatar(String assigneeAvatar);

	String getDecisionType();
	void setDecisionType(String decisionType);

	String getExecutionType();
	void setExecutionType(String executionType);

	String getResultNumber();
	void setResultNumber(String resultNumber);

	ILocaleString getResultName();
	void setResultName( ILocaleString resultName);

	String getHandleState();
	void setHandleState(String handleState);

	ILocaleString getOpinion();
	void setOpinion( ILocaleString opinion);

	String getGroupId();
	void setGroupId(String groupId);

	String getTerminalWay();
	void setTerminalWay(String terminalWay);

	String getType();
	void setType(String type);

	Long getMessageId();
	void setMessageId(Long messageId);

	String getChannel();
	void setChannel(String channel);

	String getErrorMessage();
	void setErrorMessage(String errorMessage);


}
