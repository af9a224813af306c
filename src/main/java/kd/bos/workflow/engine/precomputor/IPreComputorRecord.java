package kd.bos.workflow.engine.precomputor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The precomputed flow path of a process instance (or of a bill under a process definition): where
 * the computation entered, with which decision, and the nodes it passed.
 */
public interface IPreComputorRecord extends Serializable {

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	Long getSchemeId();

	void setSchemeId(Long schemeId);

	String getStrategy();

	void setStrategy(String strategy);

	Boolean getValidity();

	void setValidity(Boolean validity);

	int getVersion();

	void setVersion(int version);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getBillNo();

	void setBillNo(String billNo);

	String getActivityId();

	void setActivityId(String activityId);

	ILocaleString getActivityName();

	void setActivityName(ILocaleString activityName);

	String getEntryNodeId();

	void setEntryNodeId(String entryNodeId);

	ILocaleString getEntryNodeName();

	void setEntryNodeName(ILocaleString entryNodeName);

	String getEntryAuditNumber();

	void setEntryAuditNumber(String entryAuditNumber);

	ILocaleString getEntryAuditName();

	void setEntryAuditName(ILocaleString entryAuditName);

	Long getEntryTaskId();

	void setEntryTaskId(Long entryTaskId);

	Long getExecutionId();

	void setExecutionId(Long executionId);

	Date getCreateDate();

	void setCreateDate(Date createDate);

	Date getModifyDate();

	void setModifyDate(Date modifyDate);

	List<IPreComputorRecordItem> getPcrData();

	void setPcrData(List<IPreComputorRecordItem> pcrData);
}
