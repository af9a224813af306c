/*
 * Declares a precomputed handler instance: the process instance, participant scheme and definition
 * it belongs to, the activity, entry node, audit and task it refers to, a validity flag, a version
 * number and the computed result rows. The string constants are the property keys under which the
 * implementation reads and writes each value, and each accessor pair maps to one of them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 预计算处理人实例
 */
public interface PreComputorInstanceEntity extends Entity {

	/**
	 * The implementation uses these keys both in the accessors and in its persistent-state map, so
	 * renaming one changes where the value is stored and under which key it is snapshotted.
	 */
	String PROCESSINSTANCEID = "processinstanceid";
	String SCHEMEID = "schemeid";
	String STRATEGY = "strategy";
	String VALIDITY = "validity";
	String VERSION = "version";
	String BUSINESSKEY = "businesskey";
	String BILLNO = "billno";
	String PROCESSDEFINITIONID = "processdefinitionid";
	String ACTIVITYID = "activityid";
	String ACTIVITYNAME = "activityname";
	String ENTRYNODEID = "entrynodeid";
	String ENTRYNODENAME = "entrynodename";
	String ENTRYAUDITNUMBER = "entryauditnumber";
	String ENTRYAUDITNAME = "entryauditname";
	String ENTRYTASKID = "entrytaskid";
	String EXECUTIONID = "executionid";
	String CREATEDATE = "createdate";
	String MODIFYDATE = "modifydate";
	String PRECOMPUTORRESULT = "precomputorresult";

	public abstract Long getProcessInstanceId();

	public abstract void setProcessInstanceId(Long processInstanceId);

	public abstract Long getSchemeId();

	public abstract void setSchemeId(Long schemeId);

	public abstract String getStrategy();

	public abstract void setStrategy(String strategy);

	/**
	 * Validity is a Boolean wrapper while version below is a primitive int, so only the flag's
	 * type admits null here.
	 */
	public abstract Boolean getValidity();

	public abstract void setValidity(Boolean validity);

	public abstract int getVersion();

	public abstract void setVersion(int version);

	public abstract String getBusinessKey();

	public abstract void setBusinessKey(String businessKey);

	public abstract String getBillNo();

	public abstract void setBillNo(String billNo);

	public abstract Long getProcessDefinitionId();

	public abstract void setProcessDefinitionId(Long processdefinitionId);

	public abstract String getActivityId();

	public abstract void setActivityId(String activityId);

	public abstract ILocaleString getActivityName();

	public abstract void setActivityName(ILocaleString activityName);

	public abstract String getEntryNodeId();

	public abstract void setEntryNodeId(String entryNodeId);

	public abstract ILocaleString getEntryNodeName();

	public abstract void setEntryNodeName(ILocaleString entryNodeName);

	public abstract String getEntryAuditNumber();

	public abstract void setEntryAuditNumber(String entryAuditNumber);

	public abstract ILocaleString getEntryAuditName();

	public abstract void setEntryAuditName(ILocaleString entryAuditName);

	public abstract Long getEntryTaskId();

	public abstract void setEntryTaskId(Long entryTaskId);

	@Override
	public abstract Long getExecutionId();

	public abstract void setExecutionId(Long executionId);

	/**
	 * The result is a collection of DynamicObject rows rather than a single value.
	 */
	public abstract DynamicObjectCollection getPreComputorResult();

	public abstract void setPreComputorResult(DynamicObjectCollection preComputorResult);
	
}
