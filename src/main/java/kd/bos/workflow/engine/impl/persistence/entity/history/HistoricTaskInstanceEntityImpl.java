/*
 * Keeps the history record of one workflow task, with every stored field held in the inherited
 * dynamicObject under the type named by getDynObjTypeName rather than in Java fields. The
 * two-argument constructor copies a live TaskEntity and its execution into that object, and
 * getters and setters then read and write it by key, some setters cutting text to fixed lengths.
 * The setters for executionType, endTime, handleState and presentassignee also pass the change to
 * the inherited record-gathering method before storing it. calRealDuration works out the run time
 * minus suspensions, and getPersistentState extends the parent's state map. queryVariables, once a
 * caller fills it, feeds the two variable-map getters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.workCalendar.WorkCalendarUtil;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Besides the backing object, queryVariables, currentActInst and the modify-record map live only
 * in this Java instance, and no method here writes them into dynamicObject.
 */
public class HistoricTaskInstanceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricTaskInstanceEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until a caller assigns it, and while it is null both variable getters return
	 * empty maps. Entries with a task id count as task-local and the rest as process variables.
	 */
	protected List<HistoricVariableInstanceEntity> queryVariables;
	
	/**
	 * Kept outside dynamicObject, so neither constructor nor getPersistentState touches it; only
	 * its own getter and setter do.
	 */
	protected Long currentActInst;

    public HistoricTaskInstanceEntityImpl() {

    }
    
    public HistoricTaskInstanceEntityImpl(DynamicObject dataEntity) {
		super(dataEntity);
	}
    
    /**
     * The field initializer creates this map for each instance before any constructor body runs.
     * clearAttributesModifyRecords later swaps in a fresh map rather than emptying this one.
     */
    Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<>();

	/**
	 * Copies a running task into a new history record that takes the task's own id, so the two can
	 * be matched. Values go straight into dynamicObject, so setter-side limits and modify-record
	 * gathering do not run here. For example, startnameformat is stored without the 490-character
	 * cut that setStartNameFormat applies, and only the name is truncated.
	 */
	public HistoricTaskInstanceEntityImpl(TaskEntity task, ExecutionEntity execution) {
		dynamicObject.set("id",task.getId());
		// With no execution, the process definition, process instance and execution ids are left
		// unset.
		if(execution != null){
			dynamicObject.set("processDefinitionId", execution.getProcessDefinitionId());
			dynamicObject.set("processInstanceId", execution.getProcessInstanceId());

			dynamicObject.set("executionId", execution.getId());
		}

		// Uses the same 500 limit as both setName overloads, so a copied name is never longer than
		// setName would allow.
		dynamicObject.set("name", WfUtils.subILocaleString(task.getName(), 500));
		dynamicObject.set("parentTaskId", task.getParentTaskId());
		dynamicObject.set("description", task.getDescription());
		dynamicObject.set("owner", task.getOwner());
		dynamicObject.set("assignee", task.getTaskAssignee());
		dynamicObject.set("taskDefinitionKey", task.getTaskDefinitionKey());
		dynamicObject.set("display", task.isDisplay());
		dynamicObject.set("starterId", task.getStarterId());
		dynamicObject.set("senderId", task.getSenderId());
		dynamicObject.set("subject", task.getSubject());
		dynamicObject.set("assigneeId", task.getAssigneeId());
		dynamicObject.set("ownerId", task.getOwnerId());

		dynamicObject.set("executionType", task.getExecutionType());
		dynamicObject.set("entityNumber", task.getEntityNumber());
		dynamicObject.set("entityName", task.getEntityName());
		dynamicObject.set("startName", task.getStartName());
		dynamicObject.set("senderName", task.getSenderName());
		dynamicObject.set("startnameformat", task.getStartNameFormat());
		dynamicObject.set("sendernameformat", task.getSenderNameFormat());
		dynamicObject.set("businessKey", task.getBusinessKey());
		dynamicObject.set("billno", task.getBillNo());
		dynamicObject.set("delegationState", task.getDelegationState());
		dynamicObject.set("createDate", task.getCreateDate());
		dynamicObject.set("formKey", task.getFormKey());
		dynamicObject.set("mobileFormKey", task.getMobileFormKey());
		dynamicObject.set("yzjGroupId", task.getYzjGroupId());
		dynamicObject.set("processingPage", task.getProcessingPage());
		dynamicObject.set("processingMobilePage", task.getProcessingMobilePage());
		dynamicObject.set("handleState", task.getHandleState());
		dynamicObject.set("priority", task.getPriority());
		dynamicObject.set("dueDate", task.getDueDate());
		dynamicObject.set("category", task.getCategory());
		dynamicObject.set("participantName", task.getParticipantName());
		dynamicObject.set("source", task.getSource());
		dynamicObject.set("validateoperation", task.getValidateOperation());
		dynamicObject.set("groupnumber", task.getGroupNumber());
		dynamicObject.set("batchOp", task.getBatchOp());
		dynamicObject.set("billType", task.getBillType());
		dynamicObject.set("orgunitid", task.getOrgUnitId());
		dynamicObject.set("orgviewid",task.getOrgViewId());
		dynamicObject.set("biztraceno",task.getBizTraceNo());
		dynamicObject.set("processtype",task.getProcessType());
		dynamicObject.set("control",task.getControl());
		dynamicObject.set("biz_date",task.getBusinessDate());
		dynamicObject.set("biz_number",task.getBusinessNumber());
		dynamicObject.set("bizformat",task.getBusinessFormat());
		dynamicObject.set("biz_str1",task.getBusinessStr1());
		dynamicObject.set("biz_str2",task.getBusinessStr2());
		dynamicObject.set("biz_number2",task.getBusinessNumber2());
		dynamicObject.set("biz_date2",task.getBusinessDate2());
		dynamicObject.set("biz_strmul1",task.getBusinessMulStr1());
		dynamicObject.set("biz_strmul2",task.getBusinessMulStr2());
		dynamicObject.set("captionpc",task.getCaptionPC());
		dynamicObject.set("captionmob",task.getCaptionMob());
		dynamicObject.set("resourceid",task.getResourceId());
		dynamicObject.set("sourcename",task.getSourceName());
		dynamicObject.set("url",task.getUrl());
		dynamicObject.set("mobileurl",task.getMobileUrl());

		// Copies any extension business fields from the task's own backing object. Because this
		// runs last, whatever it writes wins over any key set above that it also writes.
		TaskExtendFieldUtil.setExtendTaskBusinessField(dynamicObject,task.getDynamicObject());
	}
	
	/**
	 * Stores how long the task ran minus the time it spent suspended, never below zero. When the
	 * work calendar is both open and enabled, the span is the calendar-aware time from createDate
	 * to the engine clock's current time; otherwise it is the inherited getDurationInMillis.
	 * Example: a span of 3,600,000 ms with 600,000 ms suspended stores 3,000,000, while a
	 * suspension of 3,600,000 or more leaves 0.
	 */
	public void calRealDuration() {
		ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
		DurationDetailEntityManager durationDetailEntityManager = processEngineConfigurationImpl
				.getDurationDetailEntityManager();
		// Suspension time that the duration-detail manager has recorded for this task id. It is
		// subtracted from whichever span is chosen below.
		Long suspendTime = durationDetailEntityManager.getSuspendDurationForUndoSuspendedByTaskId(this.getId());
		long realDurationInMillis = 0L;
		// Both configuration checks must be true; if either is false, the plain-duration branch
		// runs.
		if (WfConfigurationUtil.getIsOpenWorkCalendar() && WfConfigurationUtil.enableWorkCalendar()) {
			Date createDate = this.getCreateDate();
			// The end point is the engine clock's current time, not getEndTime, so this branch
			// measures up to the moment of the call.
			Date endDate = processEngineConfigurationImpl.getClock().getCurrentTime();
			Long workCalendarDuration = WorkCalendarUtil.getRealDuration(createDate, endDate);
			// The strict comparison keeps the result non-negative: an equal or larger suspension
			// leaves realDurationInMillis at its initial 0.
			if (workCalendarDuration > suspendTime) {
				realDurationInMillis = workCalendarDuration - suspendTime;
			}
		} else {
			// Takes the span from the inherited getDurationInMillis instead of reading the clock.
			Long durationInMillis = this.getDurationInMillis();
			if (durationInMillis > suspendTime) {
				realDurationInMillis = durationInMillis - suspendTime;
			}
		}
		this.setRealDurationInMillis(realDurationInMillis);
	}
	
	/**
	 * Starts from the parent's state map and adds this task's own fields, so the returned map
	 * covers both levels. Only the keys put here are added; fields such as executionType,
	 * starterId and the biz_ values are not part of it.
	 */
	public Object getPersistentState() {
		@SuppressWarnings("unchecked")
		Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
		// Each put replaces any key of the same name already in the parent's map with this class's
		// current value.
		persistentState.put("name", getName());
		persistentState.put("owner", getOwner());
		persistentState.put("ownerId", getOwnerId());
		persistentState.put("assignee", getAssignee());
		persistentState.put("assigneeId", getAssigneeId());
		persistentState.put("handleState", getHandleState());
		persistentState.put("description", getDescription());
		persistentState.put("taskDefinitionKey", getTaskDefinitionKey());
		persistentState.put("formKey", getFormKey());
		persistentState.put("priority", getPriority());
		persistentState.put("category", getCategory());
		persistentState.put("processDefinitionId", getProcessDefinitionId());
		persistentState.put("parentTaskId", getParentTaskId());
		persistentState.put("dueDate", getDueDate());
		persistentState.put("claimTime", getClaimTime());
		persistentState.put("subactivityname", getSubactivityname());
		persistentState.put("endtype", getEndType());
		persistentState.put("subject", getSubject());
		persistentState.put("participantName", getParticipantName());
		persistentState.put("source", getSource());
		persistentState.put("orgunitid", getOrgUnitId());
		persistentState.put("orgviewid",getOrgViewId());
		persistentState.put("captionpc",getCaptionPC());
		persistentState.put("captionmob",getCaptionMob());
		persistentState.put("resourceid",getResourceId());
		persistentState.put("sourcename",getSourceName());
		persistentState.put("url",getUrl());
		persistentState.put("mobileurl",getMobileUrl());
		return persistentState;
	}

	/**
	 * Names the dynamic-object type that backs this record.
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_hitaskinst";
	}

	@SimplePropertyAttribute(name = "executionId")
	public Long getExecutionId() {
		return normalizeId(dynamicObject.getLong("executionId"));
	}

	public void setExecutionId(Long executionId) {
		dynamicObject.set("executionId", executionId);
	}

	@SimplePropertyAttribute(name = "name")
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	/**
	 * Cuts the name to 500 before storing, the same limit that the ILocaleString overload and the
	 * copying constructor use.
	 */
	public void setName(String name) {
		dynamicObject.set("name", WfUtils.subStringForMax(name, 500));
	}
	
	public void setName(ILocaleString name) {
		dynamicObject.set("name", WfUtils.subILocaleString(name, 500));
	}

	@SimplePropertyAttribute(name = "description")
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString("description");
	}

	/**
	 * Stores the value as given with no length limit, while getDescription reads the same key back
	 * as a locale string.
	 */
	public void setDescription(String description) {
		dynamicObject.set("description", description);
	}

	/**
	 * Reads the same assignee key as getTaskAssignee, but as a plain string; getPersistentState
	 * still uses this form.
	 */
	@Deprecated
	public String getAssignee() {
		return dynamicObject.getString("assignee");
	}

	@SimplePropertyAttribute(name = "assignee")
	public ILocaleString getTaskAssignee() {
		return dynamicObject.getLocaleString("assignee");
	}

	/**
	 * Stores the value as given, with no truncation and no modify record, unlike
	 * setPresentAssignee.
	 */
	public void setAssignee(ILocaleString assignee) {
		dynamicObject.set("assignee", assignee);
	}

	@SimplePropertyAttribute(name = "taskDefinitionKey")
	public String getTaskDefinitionKey() {
		return dynamicObject.getString("taskDefinitionKey");
	}

	public void setTaskDefinitionKey(String taskDefinitionKey) {
		dynamicObject.set("taskDefinitionKey", taskDefinitionKey);
	}

	@SimplePropertyAttribute(name = "formKey")
	public String getFormKey() {
		return dynamicObject.getString("formKey");
	}

	public void setFormKey(String formKey) {
		dynamicObject.set("formKey", formKey);
	}

	@SimplePropertyAttribute(name = "priority")
	public int getPriority() {
		return dynamicObject.getInt("priority");
	}

	public void setPriority(int priority) {
		dynamicObject.set("priority", priority);
	}

	@SimplePropertyAttribute(name = "dueDate")
	public Date getDueDate() {
		return dynamicObject.getDate("dueDate");
	}

	public void setDueDate(Date dueDate) {
		dynamicObject.set("dueDate", dueDate);
	}

	@SimplePropertyAttribute(name = "category")
	public String getCategory() {
		return dynamicObject.getString("category");
	}

	public void setCategory(String category) {
		dynamicObject.set("category", category);
	}

	@SimplePropertyAttribute(name = "parentTaskId")
	public Long getParentTaskId() {
		return normalizeId(dynamicObject.getLong("parentTaskId"));
	}

	public void setParentTaskId(Long parentTaskId) {
		dynamicObject.set("parentTaskId", parentTaskId);
	}

	/**
	 * Start point for getWorkTimeInMillis, which returns null while this is null.
	 */
	@SimplePropertyAttribute(name = "claimTime")
	public Date getClaimTime() {
		return dynamicObject.getDate("claimTime");
	}

	public void setClaimTime(Date claimTime) {
		dynamicObject.set("claimTime", claimTime);
	}
	
	@SimplePropertyAttribute(name = "display")
	public boolean isDisplay() {
		return dynamicObject.getBoolean("display");
	}
	
	public void setDisplay(boolean isDisplay) {
		dynamicObject.set("display", isDisplay);
	}
	
	@SimplePropertyAttribute(name = "starterId")
	public Long getStarterId() {
		return normalizeId(dynamicObject.getLong("starterId"));
	}
	
	public void setStarterId(Long starterId) {
		dynamicObject.set("starterId", starterId);
	}
	
	/**
	 * The sender id is kept as a string, unlike starterId and the other ids, which are read as
	 * Long.
	 */
	@SimplePropertyAttribute(name = "senderId")
	public String getSenderId() {
		return dynamicObject.getString("senderId");
	}
	
	public void setSenderId(String senderId) {
		dynamicObject.set("senderId", senderId);
	}
	
	@SimplePropertyAttribute(name = "subject")
	public ILocaleString getSubject() {
		return dynamicObject.getLocaleString("subject");
	}
	
	/**
	 * Plain-text subjects are cut to 1000 by BPMNUtil. The locale-string overload below leaves the
	 * limit to BPMNUtil's subject helper instead.
	 */
	public void setSubject(String subject) {
		dynamicObject.set("subject", BPMNUtil.getInterceptedString(subject, 1000));
	}
	
	public void setSubject(ILocaleString subject) {
		dynamicObject.set("subject", BPMNUtil.subStringSubject(subject));
	}
	
	@SimplePropertyAttribute(name = "assigneeId")
	public Long getAssigneeId() {
		return normalizeId(dynamicObject.getLong("assigneeId"));
	}

	public void setAssigneeId(Long assigneeId) {
		dynamicObject.set("assigneeId", assigneeId);
	}

	@SimplePropertyAttribute(name = "ownerId")
	public Long getOwnerId() {
		return normalizeId(dynamicObject.getLong("ownerId"));
	}
	
	public void setOwnerId(Long ownerId) {
		dynamicObject.set("ownerId", ownerId);
	}

	@SimplePropertyAttribute(name = "executionType")
	public String getExecutionType() {
		return dynamicObject.getString("executionType");
	}
	
	/**
	 * Gathers the change before storing it, so the backing object handed to the gathering method
	 * still holds the previous value. Swapping the two lines would pass an object that already
	 * holds the new value.
	 */
	public void setExecutionType(String executionType) {
		gatherAttributeModifyRecord("executionType", executionType);
		dynamicObject.set("executionType", executionType);
	}
	
	/**
	 * Follows the same gather-then-store order as the other tracked setters, with the store
	 * delegated to the parent's setEndTime.
	 */
	public void setEndTime(Date endTime){
		gatherAttributeModifyRecord("endTime", endTime);
		super.setEndTime(endTime);
	}
	
	@SimplePropertyAttribute(name = "entityNumber")
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}
	
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}
	
	@SimplePropertyAttribute(name = "owner")
	public String getOwner() {
		return dynamicObject.getString("owner");
	}
	
	public void setOwner(String owner) {
		dynamicObject.set("owner", owner);
	}
	
	@SimplePropertyAttribute(name = "entityName")
	public ILocaleString getEntityName() {
		return dynamicObject.getLocaleString("entityName");
	}
	
	public void setEntityName(ILocaleString entityName) {
		dynamicObject.set("entityName", entityName);
	}
	
	@SimplePropertyAttribute(name = "startName")
	public ILocaleString getStartName() {
		return dynamicObject.getLocaleString("startName");
	}
	
	public void setStartName(String startName) {
		dynamicObject.set("startName", startName);
	}
	
	/**
	 * The limit here is 490, ten fewer than the name's 500; setSenderNameFormat and
	 * setParticipantName use the same 490.
	 */
	public void setStartNameFormat(ILocaleString startNameFormat) {
		dynamicObject.set("startnameformat", WfUtils.subILocaleString(startNameFormat, 490));
	}
	
	public ILocaleString getStartNameFormat() {
		return dynamicObject.getLocaleString("startnameformat");
	}
	
	public void setSenderNameFormat(ILocaleString senderNameFormat) {
		dynamicObject.set("sendernameformat", WfUtils.subILocaleString(senderNameFormat, 490));
	}
	
	public ILocaleString getSenderNameFormat() {
		return dynamicObject.getLocaleString("sendernameformat");
	}
	
	@SimplePropertyAttribute(name = "senderName")
	public ILocaleString getSenderName() {
		return dynamicObject.getLocaleString("senderName");
	}
	
	public void setSenderName(String senderName) {
		dynamicObject.set("senderName", senderName);
	}
	
	@SimplePropertyAttribute(name = "businessKey")
	public String getBusinessKey() {
		return dynamicObject.getString("businessKey");
	}
	
	public void setBusinessKey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}
	
	@SimplePropertyAttribute(name = "delegationState")
	public String getDelegationState() {
		return dynamicObject.getString("delegationState");
	}
	
	public void setDelegationState(String delegationState) {
		dynamicObject.set("delegationState", delegationState);
	}
	
	@SimplePropertyAttribute(name = "mobileFormKey")
	public String getMobileFormKey() {
		return dynamicObject.getString("mobileFormKey");
	}
	
	public void setMobileFormKey(String mobileFormKey) {
		dynamicObject.set("mobileFormKey", mobileFormKey);
	}
	
	@SimplePropertyAttribute(name = "yzjGroupId")
	public String getYzjGroupId() {
		return dynamicObject.getString("yzjGroupId");
	}
	
	public void setYzjGroupId(String yzjGroupId) {
		dynamicObject.set("yzjGroupId", yzjGroupId);
	}
	
	@SimplePropertyAttribute(name = "processingPage")
	@Override
	public String getProcessingPage() {
		return dynamicObject.getString("processingPage");
	}

	@Override
	public void setProcessingPage(String processingPage) {
		dynamicObject.set("processingPage", processingPage);
	}

	@SimplePropertyAttribute(name = "processingMobilePage")
	@Override
	public String getProcessingMobilePage() {
		return dynamicObject.getString("processingMobilePage");
	}

	@Override
	public void setProcessingMobilePage(String processingMobilePage) {
		dynamicObject.set("processingMobilePage", processingMobilePage);
	}

	@SimplePropertyAttribute(name = "handleState")
	public String getHandleState() {
		return dynamicObject.getString("handleState");
	}
	
	public void setHandleState(String handleState) {
		gatherAttributeModifyRecord("handleState", handleState);
		dynamicObject.set("handleState", handleState);
	}
	
	@SimplePropertyAttribute(name = "billNo")
	public String getBillNo() {
		return dynamicObject.getString("billNo");
	}
	
	public void setBillNo(String billNo) {
		dynamicObject.set("billNo", billNo);
	}
	
	public void setSubactivityname(String subactivityname) {
		dynamicObject.set("subactivityname", subactivityname);
	}

	@SimplePropertyAttribute(name = "subactivityname")
	public ILocaleString getSubactivityname() { 
		return dynamicObject.getLocaleString("subactivityname");
	}
	
	public void setEndType(String endType) {
		dynamicObject.set("endType", endType);
	}
	
	@SimplePropertyAttribute(name = "endType")
	public String getEndType() {
		return dynamicObject.getString("endType");
	}

	/**
	 * Returns the creation date; no separate time is stored.
	 */
	public Date getTime() {
		return getCreateDate();
	}
	
	/**
	 * Measures from claim to end: a task claimed at 10:00:00 and ended at 10:30:00 gives 1,800,000
	 * ms. It returns null if the task was never claimed or has not ended, and unlike
	 * calRealDuration it does not subtract suspensions.
	 */
	public Long getWorkTimeInMillis() {
		if (getEndTime() != null && getClaimTime() != null) {
			return getEndTime().getTime() - getClaimTime().getTime();
		}
		return null;
	}

	/**
	 * Builds a fresh map on each call, keeping only entries from queryVariables that have both an
	 * id and a task id. If two entries share a name, the later one in the list replaces the
	 * earlier.
	 */
	public Map<String, Object> getTaskLocalVariables() {
		Map<String, Object> variables = new HashMap<String, Object>();
		if(queryVariables != null) {
			for (HistoricVariableInstanceEntity variableInstance : queryVariables) {
				if (variableInstance.getId() != null && variableInstance.getTaskId() != null) {
					variables.put(variableInstance.getName_2(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	/**
	 * Counterpart of getTaskLocalVariables that keeps entries with an id but no task id, so each
	 * variable with an id lands in exactly one of the two maps. An entry without an id lands in
	 * neither.
	 */
	public Map<String, Object> getProcessVariables() {
		Map<String, Object> variables = new HashMap<String, Object>();
		if(queryVariables != null) {
			for (HistoricVariableInstanceEntity variableInstance : queryVariables) {
				if (variableInstance.getId() != null && variableInstance.getTaskId() == null) {
					variables.put(variableInstance.getName_2(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	/**
	 * Returns true for every history record whatever its end time, just as getSuspensionState
	 * always returns the active state code.
	 */
	public boolean isActive() {
		return true;
	}
	
	public boolean isFromHistory() {
		return true;
	}
	
	@SimplePropertyAttribute(name = "participantName")
	public ILocaleString getParticipantName() {
		return dynamicObject.getLocaleString("participantName");
	}
	
	public void setParticipantName(ILocaleString participantName) {
		dynamicObject.set("participantName", WfUtils.subILocaleString(participantName, 490));
	}
	
	public void setSource(String source) {
		dynamicObject.set("source", source);
	}
	
	@SimplePropertyAttribute(name = "source")
	public String getSource() {
    	return dynamicObject.getString("source");
    }
	
	public Long getCurrentActInst() {
		return currentActInst;
	}

	public void setCurrentActInst(Long currentActInst) {
		this.currentActInst = currentActInst;
	}
	
	@SimplePropertyAttribute(name = "validateoperation")
	public String getValidateOperation() {
    	return dynamicObject.getString("validateoperation");
    }
	
	public void setValidateOperation(String validate) {
		dynamicObject.set("validateoperation",validate);
	}

    public String getSuspensionState() {
        return ManagementConstants.ACTIVE.getStateCode();
    }

	/**
	 * The groupnumber key can hold either a referenced DynamicObject or a bare id. In the first
	 * case the id is taken from the referenced object, otherwise from the stored long itself, and
	 * both pass through normalizeId.
	 */
	@Override
	public Long getGroupNumber() {
		Object groupNumber = dynamicObject.get("groupnumber");
		if(groupNumber instanceof DynamicObject) {
			return normalizeId(((DynamicObject) groupNumber).getLong("id"));
		}else {
			return normalizeId(dynamicObject.getLong("groupnumber"));
		}
	}

	@Override
	public void setGroupNumber(Long number) {
		dynamicObject.set("groupnumber",number);
	}

	@Override
	@SimplePropertyAttribute(name = "batchOp")
	public String getBatchOp() {
		return dynamicObject.getString("batchOp");
	}

	@Override
	public void setBatchOp(String batchOp) {
		dynamicObject.set("batchOp",batchOp);
	}

	@Override
	@SimplePropertyAttribute(name = "billType")
	public String getBillType() {
		return dynamicObject.getString("billType");
	}

	@Override
	public void setBillType(String billType) {
		dynamicObject.set("billType",billType);
	}

	@Override
	@SimplePropertyAttribute(name = "biztraceno")
	public String getBizTraceNo() {
		return dynamicObject.getString("biztraceno");
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set("biztraceno",bizTraceNo);
	}


	/**
	 * Unlike the other Long id getters, this one returns the stored long as read, without
	 * normalizeId.
	 */
	@Override
	@SimplePropertyAttribute(name = "orgunitid")
	public Long getOrgUnitId() {
		return dynamicObject.getLong("orgunitid");
	}

	@Override
	public void setOrgUnitId(Long id) {
		dynamicObject.set("orgunitid",id);
	}

	@Override
	@SimplePropertyAttribute(name = "orgviewid")
	public String getOrgViewId() {
		return dynamicObject.getString("orgviewid");
	}

	@Override
	public void setOrgViewId(String orgViewId) {
		dynamicObject.set("orgviewid",orgViewId);
	}

	@SimplePropertyAttribute(name = "presentassignee")
	public ILocaleString getPresentAssignee() {
		return dynamicObject.getLocaleString("presentassignee");
	}
	
	/**
	 * Truncates to 1990 first, so the value passed as the modification is the same truncated value
	 * that is then stored.
	 */
	public void setPresentAssignee(ILocaleString presentAssignee) {
		presentAssignee = WfUtils.subILocaleString(presentAssignee, 1990);
		gatherAttributeModifyRecord("presentassignee", presentAssignee);
		dynamicObject.set("presentassignee", presentAssignee);
	}

	@SimplePropertyAttribute(name = "processtype")
	public String getProcessType() {
		return dynamicObject.getString("processtype");
	}
	
	public void setProcessType(String processType) {
		dynamicObject.set("processtype", processType);
	}

	@SimplePropertyAttribute(name = "control")
	public String getControl() {
		return dynamicObject.getString("control");
	}

	public void setControl(String control) {
		dynamicObject.set("control", control);
	}

	@SimplePropertyAttribute(name = "biz_date")
	public Date getBusinessDate() {
		return dynamicObject.getDate("biz_date");
	}

	public void setBusinessDate(Date businessDate) {
		dynamicObject.set("biz_date", businessDate);
	}

	/**
	 * The value is read as BigDecimal and turned into a double by doubleValue, which rounds any
	 * value a double cannot hold exactly.
	 */
	@SimplePropertyAttribute(name = "biz_number")
	public double getBusinessNumber() {
		return dynamicObject.getBigDecimal("biz_number").doubleValue();
	}

	public void setBusinessNumber(double businessNumber) {
		dynamicObject.set("biz_number", businessNumber);
	}

	@SimplePropertyAttribute(name = "bizformat")
	public String getBusinessFormat() {
		return dynamicObject.getString("bizformat");
	}

	public void setBusinessFormat(String businessFormat) {
		dynamicObject.set("bizformat", businessFormat);
	}

	@SimplePropertyAttribute(name = "biz_str1")
	public String getBusinessStr1() {
		return dynamicObject.getString("biz_str1");
	}

	public void setBusinessStr1(String businessStr1) {
		dynamicObject.set("biz_str1", businessStr1);
	}

	@SimplePropertyAttribute(name = "biz_str2")
	public String getBusinessStr2() {
		return dynamicObject.getString("biz_str2");
	}

	public void setBusinessStr2(String businessStr2) {
		dynamicObject.set("biz_str2", businessStr2);
	}

	@SimplePropertyAttribute(name = "biz_date2")
	public Date getBusinessDate2() {
		return dynamicObject.getDate("biz_date2");
	}

	public void setBusinessDate2(Date businessDate) {
		dynamicObject.set("biz_date2", businessDate);
	}

	/**
	 * Uses the same BigDecimal-to-double read as getBusinessNumber.
	 */
	@SimplePropertyAttribute(name = "biz_number2")
	public double getBusinessNumber2() {
		return dynamicObject.getBigDecimal("biz_number2").doubleValue();
	}

	public void setBusinessNumber2(double businessNumber) {
		dynamicObject.set("biz_number2", businessNumber);
	}

	@SimplePropertyAttribute(name = "biz_strmul1")
	public ILocaleString getBusinessMulStr1() {
		return dynamicObject.getLocaleString("biz_strmul1");
	}

	public void setBusinessMulStr1(ILocaleString businessStr) {
		dynamicObject.set("biz_strmul1", businessStr);
	}

	@SimplePropertyAttribute(name = "biz_strmul2")
	public ILocaleString getBusinessMulStr2() {
		return dynamicObject.getLocaleString("biz_strmul2");
	}

	public void setBusinessMulStr2(ILocaleString businessStr) {
		dynamicObject.set("biz_strmul2", businessStr);
	}

	@Override
	public void setCaptionPC(ILocaleString captionPC) {
		dynamicObject.set("captionpc",captionPC);
	}

	@SimplePropertyAttribute(name = "captionpc")
	@Override
	public ILocaleString getCaptionPC() {
		return dynamicObject.getLocaleString("captionpc");
	}

	@Override
	public void setCaptionMob(ILocaleString captionMob) {
		dynamicObject.set("captionmob",captionMob);
	}

	@SimplePropertyAttribute(name = "captionmob")
	@Override
	public ILocaleString getCaptionMob() {
		return dynamicObject.getLocaleString("captionmob");
	}


	/**
	 * Returns the field itself rather than a copy, so a caller that changes the returned map
	 * changes this record's map.
	 */
	@Override
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
		return attributeModifyRecords;
	}

	/**
	 * Swaps in a new map rather than emptying the old one, so a map obtained earlier from
	 * getAttributesModifyRecords keeps its entries.
	 */
	@Override
	public void clearAttributesModifyRecords() {
		attributeModifyRecords = new HashMap<>();
	}
	
	/**
	 * Passes the backing object to the inherited three-argument overload. The four tracked setters
	 * call this before they write the new value.
	 */
	private void gatherAttributeModifyRecord(String attribute, Object newValue){
		gatherAttributeModifyRecord(dynamicObject, attribute, newValue);
	}

	@Override
	public void setResourceId(String resourceId) {
		dynamicObject.set("resourceid",resourceId);
	}

	@Override
	@SimplePropertyAttribute(name = "resourceid")
	public String getResourceId() {
		return dynamicObject.getString("resourceid");
	}

	@Override
	public void setSourceName(ILocaleString sourceName) {
		dynamicObject.set("sourcename",sourceName);
	}

	@Override
	@SimplePropertyAttribute(name = "sourcename")
	public ILocaleString getSourceName() {
		return dynamicObject.getLocaleString("sourcename");
	}

	@Override
	public void setUrl(String url) {
		dynamicObject.set("url",url);
	}

	@Override
	@SimplePropertyAttribute(name = "url")
	public String getUrl() {
		return dynamicObject.getString("url");
	}

	@Override
	public void setMobileUrl(String mobileUrl) {
		dynamicObject.set("mobileurl",mobileUrl);
	}

	@Override
	@SimplePropertyAttribute(name = "mobileurl")
	public String getMobileUrl() {
		return dynamicObject.getString("mobileurl");
	}

	/**
	 * Decided only from the source field through TaskUtils, so calling setSource can change the
	 * answer.
	 */
	@Override
	public boolean isBizTask() {
		return TaskUtils.isBizTask(getSource());
	}
}
