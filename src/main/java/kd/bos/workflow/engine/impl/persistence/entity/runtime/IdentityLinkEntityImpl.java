/*
 * Implements the workflow participant record (entity type wf_participant) as a thin wrapper over a
 * DynamicObject: each getter and setter reads or writes one named property of that object, and
 * several text setters cut multilingual values to a fixed length before storing them. Six setters
 * gather a modification entry before writing, into a per-instance map that callers read and reset.
 * The linked task, process instance and process definition are loaded lazily from the current
 * command context by their stored ids and cached in fields, while the matching setters store both
 * the object and its id. getPersistentState returns a snapshot map of a subset of columns.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * <p>
 * IdentityLink的DB实现
 */
public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Cached task, filled by getTask from taskid or supplied through setTask; setTaskId alone does
     * not touch it, so after a direct id change this field keeps the previously loaded object.
     */
    protected TaskEntity task;

    /**
     * Cached process instance, filled by getProcessInstance or setProcessInstance; like the task
     * cache, it is not refreshed when only processinstanceid changes.
     */
    protected ExecutionEntity processInstance;

    /**
     * Cached process definition, filled by getProcessDef or setProcessDef and not refreshed when
     * only processdefid changes.
     */
    protected ProcessDefinitionEntity processDef;

    public IdentityLinkEntityImpl() {
    }

    /**
     * Wraps an existing wf_participant data object, so every accessor below reads and writes that
     * object's properties directly.
     */
    public IdentityLinkEntityImpl(DynamicObject wfParticipantDb) {
        super(wfParticipantDb);
    }

    @Override
    public Object getPersistentState() {
        super.getPersistentState();
        // Only the columns listed below go into the snapshot. id and type are put even when null;
        // every other key is added only when its getter returns non-null, so a cleared field is
        // absent from the map rather than mapped to null.
        Map<String, Object> persistentState = new HashMap<>(12);
        persistentState.put("id", getId());
        persistentState.put("type", getType());
        // The value tested and stored is the one returned by getUserId, which has already passed
        // through normalizeId.
        if (getUserId() != null) {
            persistentState.put("userid", getUserId());
        }
        if (getTaskId() != null) {
            persistentState.put("taskid", getTaskId());
        }
        if (getProcessInstanceId() != null) {
            persistentState.put("processinstanceid", getProcessInstanceId());
        }
        if (getProcessDefId() != null) {
            persistentState.put("processdefid", getProcessDefId());
        }

        if (getParenttaskid() != null) {
            persistentState.put("parenttaskid", getParenttaskid());
        }

        if (getUserName() != null) {
            persistentState.put("username", getUserName());
        }
        if (getCompositeTaskId() != null) {
            persistentState.put("compositetaskid", getCompositeTaskId());
        }
        if (getDelegateId() != null) {
            persistentState.put("delegateid", getDelegateId());
        }
        // display is a Boolean, so a false value is still stored; only null is skipped.
        if (isDisplay() != null) {
            persistentState.put("display", isDisplay());
        }
        if (getTrustName() != null) {
            persistentState.put("trustname", getTrustName());
        }
        if (getReadTime() != null) {
            persistentState.put("readtime", getReadTime());
        }
        if (getTaskState() != null) {
            persistentState.put("taskstate", getTaskState());
        }
        return persistentState;
    }

    @Override
    public boolean isUser() {
        // Decides by the result of getUserId, so the answer follows whatever normalizeId returns
        // for the stored userid.
        return getUserId() != null;
    }

    @Override
    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    @SimplePropertyAttribute(name = "userid")
    public Long getUserId() {
        // The raw long from the data object passes through the inherited normalizeId before being
        // returned; taskid, parenttaskid, processinstanceid, processdefid, ownerid and starterId
        // are read the same way.
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setUserId(Long userId) {
        // The modification entry is gathered before the write, so at that moment the data object
        // still holds the previous userid alongside the new value passed in.
        gatherAttributeModifyRecord("userid", userId);
        dynamicObject.set("userid", userId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskid")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public void setTaskId(Long taskId) {
        // Unlike setUserId, no modification entry is gathered for taskid, and the cached task
        // field is left as it is.
        dynamicObject.set("taskid", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "parenttaskid")
    public Long getParenttaskid() {
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "processdefid")
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processdefid"));
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processdefid", processDefId);
    }

    @Override
    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // ownerid is tracked as a modification even though getPersistentState does not include it.
        gatherAttributeModifyRecord("ownerid", ownerId);
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "transferopinion")
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferopinion");
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        // The multilingual opinion is cut by WfUtils.subILocaleString to a limit of 1990 before
        // storing; other text setters use their own limits, such as 255 for username and 2990 for
        // currentsubject.
        dynamicObject.set("transferopinion", WfUtils.subILocaleString(transferOpinion, 1990));
    }

    @Override
    @SimplePropertyAttribute(name = "priority")
    public Integer getPriority_2() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public void setPriority(Integer priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setUserName(ILocaleString userName) {
        // username is limited to 255, while its formatter below is allowed 500.
        dynamicObject.set("username", WfUtils.subILocaleString(userName, 255));
    }

    @Override
    @SimplePropertyAttribute(name = "username")
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("username");
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("usernameformatter", WfUtils.subILocaleString(userNameFormatter, 500));
    }

    @Override
    @SimplePropertyAttribute(name = "usernameformatter")
    public ILocaleString getUserNameFormatter() {
        // When the stored formatter is empty as judged by WfUtils.isEmpty, the plain username is
        // returned instead, so callers get a display name whenever either field is set.
        ILocaleString userNameFormat = dynamicObject.getLocaleString("usernameformatter");
        if (WfUtils.isEmpty(userNameFormat)) {
            userNameFormat = getUserName();
        }
        return userNameFormat;
    }

    @Override
    public void setIsPublic(Boolean isPublic) {
        dynamicObject.set("ispublic", isPublic);
    }

    @Override
    @SimplePropertyAttribute(name = "ispublic")
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("ispublic");
    }

    @Override
    public void setCompositeTaskId(Long compitaskid) {
        gatherAttributeModifyRecord("compositetaskid", compitaskid);
        // compositetaskid changes are tracked as modifications before the write.
        dynamicObject.set("compositetaskid", compitaskid);
    }

    @Override
    @SimplePropertyAttribute(name = "compositetaskid")
    public Long getCompositeTaskId() {
        // Read without normalizeId, unlike userid or taskid, so the raw stored long is returned as
        // is.
        return dynamicObject.getLong("compositetaskid");
    }

    @Override
    @SimplePropertyAttribute(name = "delegateid")
    public Long getDelegateId() {
        // Also read without normalizeId, so the stored value comes back unchanged.
        return dynamicObject.getLong("delegateid");
    }

    @Override
    public void setDelegateId(Long delegateId) {
        gatherAttributeModifyRecord("delegateid", delegateId);
        dynamicObject.set("delegateid", delegateId);
    }

    @Override
    @SimplePropertyAttribute(name = "display")
    public Boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean isDisplay) {
        gatherAttributeModifyRecord("display", isDisplay);
        // The display flag change is gathered as a modification before the value is stored.
        dynamicObject.set("display", isDisplay);
    }

    @Override
    @SimplePropertyAttribute(name = "trustname")
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustname");
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        // trustname is stored without truncation, whereas its formatted variant is cut to 490.
        dynamicObject.set("trustname", trustName);
    }

    @Override
    public void setTrustNameFormat(ILocaleString trustNameFormat) {
        dynamicObject.set("trustnameformat", WfUtils.subILocaleString(trustNameFormat, 490));
    }

    @Override
    public ILocaleString getTrustNameFormat() {
        // Falls back to trustname when the stored format is empty, mirroring getUserNameFormatter.
        ILocaleString trustNameFormat = dynamicObject.getLocaleString("trustnameformat");
        if (WfUtils.isEmpty(trustNameFormat)) {
            trustNameFormat = getTrustName();
        }
        return trustNameFormat;
    }

    @Override
    public TaskEntity getTask() {
        // Loads the task only once, through the task entity manager of the current command
        // context, and caches it; when taskid is null the cached field is returned unchanged,
        // which is null unless setTask supplied a task.
        if (task == null && getTaskId() != null) {
            task = Context.getCommandContext().getTaskEntityManager().findById(getTaskId());
        }
        return task;
    }

    @Override
    public void setTask(TaskEntity task) {
        // The task must be non-null because its id is read next; writing the id through setTaskId
        // keeps the column and the cache in agreement.
        this.task = task;
        setTaskId(task.getId());
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // Same lazy pattern as getTask, using the execution entity manager and processinstanceid.
        if (processInstance == null && getProcessInstanceId() != null) {
            processInstance = Context.getCommandContext().getExecutionEntityManager().findById(getProcessInstanceId());
        }
        return processInstance;
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        // Requires a non-null instance, since its id is copied into processinstanceid.
        this.processInstance = processInstance;
        setProcessInstanceId(processInstance.getId());
    }

    @Override
    public ProcessDefinitionEntity getProcessDef() {
        // Same lazy pattern, resolved through the process definition entity manager by
        // processdefid.
        if (processDef == null && getProcessDefId() != null) {
            processDef =
                    Context.getCommandContext().getProcessDefinitionEntityManager().findById(getProcessDefId());
        }
        return processDef;
    }

    @Override
    public void setProcessDef(ProcessDefinitionEntity processDef) {
        this.processDef = processDef;
        // Requires a non-null definition, since its id is copied into processdefid.
        setProcessDefId(processDef.getId());
    }

    @Override
    public Long getProcessDefinitionId() {
        // Alias that returns the same processdefid value as getProcessDefId.
        return getProcessDefId();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Unlike getPersistentState, this text includes ownerId, transferOpinion and priority;
        // every part after type is appended only when its getter returns non-null.
        sb.append("IdentityLinkEntity[id=").append(getId());
        sb.append(", type=").append(getType());
        if (getUserId() != null) {
            sb.append(", userId=").append(String.valueOf(getUserId()));
        }
        if (getOwnerId() != null) {
            sb.append(", ownerId=").append(String.valueOf(getOwnerId()));
        }
        if (getTaskId() != null) {
            sb.append(", taskId=").append(getTaskId());
        }
        if (getProcessInstanceId() != null) {
            sb.append(", processInstanceId=").append(getProcessInstanceId());
        }
        if (getProcessDefId() != null) {
            sb.append(", processDefId=").append(getProcessDefId());
        }
        if (getTransferOpinion() != null) {
            sb.append(", transferOpinion=").append(getTransferOpinion());
        }
        if (getPriority_2() != null) {
            sb.append(", priority=").append(getPriority_2());
        }
        if (getUserName() != null) {
            sb.append(", userName=").append(getUserName());
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public String getDynObjTypeName() {
        // Names the data entity type whose properties this wrapper reads and writes.
        return "wf_participant";
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        // The current subject is cut to 2990 before storing, the largest limit used in this class.
        dynamicObject.set("currentsubject", WfUtils.subILocaleString(currentSubject, 2990));
    }

    @Override
    public ILocaleString getCurrentSubject() {
        // Returned as stored, with no fallback to another field.
        return dynamicObject.getLocaleString("currentsubject");
    }

    @Override
    @SimplePropertyAttribute(name = "readtime")
    public Date getReadTime() {
        // readtime has no modification tracking; getPersistentState includes it only when set.
        return dynamicObject.getDate("readtime");
    }

    @Override
    public void setReadTime(Date readTime) {
        dynamicObject.set("readtime", readTime);
    }

    /**
     * Holds the modification entries for this instance; getAttributesModifyRecords hands out this
     * map itself, not a copy.
     */
    Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<>();

    @Override
    public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
        return attributeModifyRecords;
    }

    @Override
    public void clearAttributesModifyRecords() {
        // A new map replaces the old one rather than clearing it, so a map returned earlier by
        // getAttributesModifyRecords keeps its entries.
        attributeModifyRecords = new HashMap<>();
    }

    private void gatherAttributeModifyRecord(String attribute, Object newValue) {
        // Passes this entity's own data object to the inherited overload, so every tracked setter
        // records against the same row.
        gatherAttributeModifyRecord(dynamicObject, attribute, newValue);
    }

    @Override
    public void setName(ILocaleString name) {
        // The name is limited to 255, the same as username.
        dynamicObject.set("name", WfUtils.subILocaleString(name, 255));
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setExecutionId(Long executionId) {
        // executionId and the camel-case keys that follow are used exactly as written, unlike the
        // lowercase keys above.
        dynamicObject.set("executionId", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "executionId")
    public Long getExecutionId() {
        return dynamicObject.getLong("executionId");
    }

    @Override
    @SimplePropertyAttribute(name = "taskDefinitionKey")
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskDefinitionKey", taskDefinitionKey);
    }

    @Override
    @SimplePropertyAttribute(name = "mobileFormKey")
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileFormKey");
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileFormKey", mobileFormKey);
    }

    @Override
    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    @SimplePropertyAttribute(name = "entityNumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "entityName")
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        // entityName is stored without truncation, unlike most other multilingual setters here.
        dynamicObject.set("entityName", entityName);
    }

    @Override
    @SimplePropertyAttribute(name = "businessKey")
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = "processingMobilePage")
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingMobilePage");
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingMobilePage", processingMobilePage);
    }

    @Override
    @SimplePropertyAttribute(name = "processingPage")
    public String getProcessingPage() {
        return dynamicObject.getString("processingPage");
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingPage", processingPage);
    }

    @Override
    @SimplePropertyAttribute(name = "senderId")
    public String getSenderId() {
        return dynamicObject.getString("senderId");
    }

    @Override
    public void setSenderId(String senderId) {
        dynamicObject.set("senderId", senderId);
    }

    @Override
    @SimplePropertyAttribute(name = "senderName")
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("senderName");
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        // senderName is limited to 500, the same as its format below.
        dynamicObject.set("senderName", WfUtils.subILocaleString(senderName, 500));
    }

    @Override
    @SimplePropertyAttribute(name = "startName")
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public void setStartName(ILocaleString startName) {
        // startName is limited to 200 and its format to 300.
        dynamicObject.set("startName", WfUtils.subILocaleString(startName, 200));
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startnameformat", WfUtils.subILocaleString(startNameFormat, 300));
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("sendernameformat", WfUtils.subILocaleString(senderNameFormat, 500));
    }

    @Override
    @SimplePropertyAttribute(name = "sendernameformat")
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("sendernameformat");
    }

    @Override
    public ILocaleString getStartNameFormat() {
        // Unlike the username and trustname formats, the start and sender formats are returned as
        // stored, with no fallback to the plain name.
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    @SimplePropertyAttribute(name = "billNo")
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String billNo) {
        // billNo is a plain string, so it is cut with WfUtils.subStringForMax to 200 instead of
        // the locale-string helper.
        dynamicObject.set("billNo", WfUtils.subStringForMax(billNo, 200));
    }

    @Override
    @SimplePropertyAttribute(name = "starterId")
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public void setStarterId(Long starterId) {
        // Stored without normalization; only the getter applies normalizeId.
        dynamicObject.set("starterId", starterId);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endType", endType);
    }

    @Override
    @SimplePropertyAttribute(name = "endType")
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    @SimplePropertyAttribute(name = "participantName")
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    @Override
    public void setParticipantName(ILocaleString participantName) {
        // participantName is limited to 300 before storing.
        dynamicObject.set("participantName", WfUtils.subILocaleString(participantName, 300));
    }

    @Override
    @SimplePropertyAttribute(name = "groupnumber")
    public Long getGroupNumber() {
        // the field may hold a referenced object instead of a plain id
        Object groupNumber = dynamicObject.get("groupnumber");
        if (groupNumber instanceof DynamicObject) {
            // In that case the referenced object's id is returned; otherwise the field is read
            // directly as a long.
            return ((DynamicObject) groupNumber).getLong("id");
        }
        return dynamicObject.getLong("groupnumber");
    }

    @Override
    public void setGroupNumber(Long number) {
        // The setter always writes a plain Long id, never a referenced object.
        dynamicObject.set("groupnumber", number);
    }

    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billType", billType);
    }

    @Override
    @SimplePropertyAttribute(name = "billType")
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_date")
    public Date getBusinessDate() {
        return dynamicObject.getDate("biz_date");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("biz_date", businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_number")
    public double getBusinessNumber() {
        // Converts the stored decimal to double, so digits beyond double precision are lost; the
        // setter writes the double as given.
        return dynamicObject.getBigDecimal("biz_number").doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
        dynamicObject.set("biz_number", businessNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "bizformat")
    public String getBusinessFormat() {
        return dynamicObject.getString("bizformat");
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("bizformat", businessFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str1")
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("biz_str1", businessStr1);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_str2")
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("biz_str2", businessStr2);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_date2")
    public Date getBusinessDate2() {
        return dynamicObject.getDate("biz_date2");
    }

    @Override
    public void setBusinessDate2(Date businessDate) {
        dynamicObject.set("biz_date2", businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_number2")
    public double getBusinessNumber2() {
        // Same conversion as getBusinessNumber, applied to biz_number2.
        return dynamicObject.getBigDecimal("biz_number2").doubleValue();
    }

    @Override
    public void setBusinessNumber2(double businessNumber) {
        dynamicObject.set("biz_number2", businessNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_strmul1")
    public ILocaleString getBusinessMulStr1() {
        return dynamicObject.getLocaleString("biz_strmul1");
    }

    @Override
    public void setBusinessMulStr1(ILocaleString businessStr) {
        // Both multilingual business strings are stored without truncation.
        dynamicObject.set("biz_strmul1", businessStr);
    }

    @Override
    @SimplePropertyAttribute(name = "biz_strmul2")
    public ILocaleString getBusinessMulStr2() {
        return dynamicObject.getLocaleString("biz_strmul2");
    }

    @Override
    public void setBusinessMulStr2(ILocaleString businessStr) {
        dynamicObject.set("biz_strmul2", businessStr);
    }

    @Override
    public void setTaskState(String taskState) {
        // taskstate is written without modification tracking, though getPersistentState includes
        // it when non-null.
        dynamicObject.set("taskstate", taskState);
    }

    @Override
    @SimplePropertyAttribute(name = "taskstate")
    public String getTaskState() {
        return dynamicObject.getString("taskstate");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    @SimplePropertyAttribute(name = "source")
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setBizType(String bizType) {
        dynamicObject.set("biztype", bizType);
    }

    @Override
    @SimplePropertyAttribute(name = "biztype")
    public String getBizType() {
        return dynamicObject.getString("biztype");
    }

    @Override
    @SimplePropertyAttribute(name = "taskdisplay")
    public Boolean isTaskDisplay() {
        return dynamicObject.getBoolean("taskdisplay");
    }

    @Override
    public void setTaskDisplay(Boolean isTaskDisplay) {
        // The taskdisplay change is gathered as a modification before the write, like display.
        gatherAttributeModifyRecord("taskdisplay", isTaskDisplay);
        dynamicObject.set("taskdisplay", isTaskDisplay);
    }

    @Override
    public void setSourceName(ILocaleString sourceName) {
        // sourcename is stored without truncation and without modification tracking.
        dynamicObject.set("sourcename", sourceName);
    }

    @Override
    @SimplePropertyAttribute(name = "sourcename")
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourcename");
    }
}
