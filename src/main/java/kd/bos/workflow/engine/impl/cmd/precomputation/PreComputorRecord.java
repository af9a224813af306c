package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * The precomputed flow path of a process instance; see {@link IPreComputorRecord}.
 */
public class PreComputorRecord implements IPreComputorRecord {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;
	private Long processDefinitionId;
	private Long schemeId;
	private String strategy;
	private Boolean validity;
	private int version;
	private String businessKey;
	private String billNo;
	private String activityId;
	private ILocaleString activityName;
	private String entryNodeId;
	private ILocaleString entryNodeName;
	private String entryAuditNumber;
	private ILocaleString entryAuditName;
	private Long entryTaskId;
	private Long executionId;
	private Date createDate;
	private Date modifyDate;
	private List<IPreComputorRecordItem> pcrData = new ArrayList<>();

	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public Long getSchemeId() {
		return schemeId;
	}

	@Override
	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	@Override
	public String getStrategy() {
		return strategy;
	}

	@Override
	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	@Override
	public Boolean getValidity() {
		return validity;
	}

	@Override
	public void setValidity(Boolean validity) {
		this.validity = validity;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String getBillNo() {
		return billNo;
	}

	@Override
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	@Override
	public String getActivityId() {
		return activityId;
	}

	@Override
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	@Override
	public ILocaleString getActivityName() {
		return activityName;
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		this.activityName = activityName;
	}

	@Override
	public String getEntryNodeId() {
		return entryNodeId;
	}

	@Override
	public void setEntryNodeId(String entryNodeId) {
		this.entryNodeId = entryNodeId;
	}

	@Override
	public ILocaleString getEntryNodeName() {
		return entryNodeName;
	}

	@Override
	public void setEntryNodeName(ILocaleString entryNodeName) {
		this.entryNodeName = entryNodeName;
	}

	@Override
	public String getEntryAuditNumber() {
		return entryAuditNumber;
	}

	@Override
	public void setEntryAuditNumber(String entryAuditNumber) {
		this.entryAuditNumber = entryAuditNumber;
	}

	@Override
	public ILocaleString getEntryAuditName() {
		return entryAuditName;
	}

	@Override
	public void setEntryAuditName(ILocaleString entryAuditName) {
		this.entryAuditName = entryAuditName;
	}

	@Override
	public Long getEntryTaskId() {
		return entryTaskId;
	}

	@Override
	public void setEntryTaskId(Long entryTaskId) {
		this.entryTaskId = entryTaskId;
	}

	@Override
	public Long getExecutionId() {
		return executionId;
	}

	@Override
	public void setExecutionId(Long executionId) {
		this.executionId = executionId;
	}

	@Override
	public Date getCreateDate() {
		return createDate;
	}

	@Override
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Override
	public Date getModifyDate() {
		return modifyDate;
	}

	@Override
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	@Override
	public List<IPreComputorRecordItem> getPcrData() {
		return pcrData;
	}

	@Override
	public void setPcrData(List<IPreComputorRecordItem> pcrData) {
		this.pcrData = pcrData;
	}

	@Override
	public String toString() {
		return "PreComputorRecord [processInstanceId=" + processInstanceId + ", strategy=" + strategy + ", entryNodeId=" + entryNodeId
				+ ", entryAuditNumber=" + entryAuditNumber + ", pcrData=" + pcrData + "]";
	}
}
