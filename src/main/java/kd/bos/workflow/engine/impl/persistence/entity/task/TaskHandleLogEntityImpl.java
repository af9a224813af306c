/*
 * Maps one workflow task handle log record onto a DynamicObject of type wf_taskhandlelog. Each
 * accessor works through named properties of the dynamicObject inherited from AbstractEntity, so
 * the class holds no instance state of its own. Id getters pass stored longs through normalizeId.
 * Several text setters bound their input before storing it: locale strings go through
 * WfUtils.subILocaleString, and originalparticipant is cut with a plain substring. The owner and
 * assignee format getters fall back to the unformatted values when the formatted one is empty, and
 * getPersistentState gathers a subset of the properties into a map, leaving out absent values and
 * false flags.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSMethod;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Every read and write goes through property names as string literals, so those names have to
 * match the fields of the type returned by getDynObjTypeName.
 */
public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Property keys for this entity. The accessors below use their own string literals rather than
     * these constants, so renaming a property means editing both the constant and the matching
     * literal.
     */
    public static final String OWNERID = "ownerId";
    public static final String ASSIGNEEID = "assigneeid";
    public static final String OPINION = "opinion";
    public static final String ASSIGNEE = "assignee";
    public static final String TASKID = "taskId";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    public static final String CREATEDATE = "createDate";
    public static final String MODIFYDATE = "modifyDate";
    public static final String SUBSCRIBE = "subscribe";
    public static final String OWNER = "owner";
    public static final String OWNERFORMAT = "ownerformat";
    public static final String ASSIGNEEFORMAT = "assigneeformat";
    public static final String CURRENTSUBJECT = "currentsubject";
    public static final String SCENES = "scenes";
    /**
     * String values declared next to the SCENES key; setScenes stores whatever it receives and
     * does not check it against them.
     */
    public static final String SCENES_TASK = "task";
    public static final String SCENES_COORDINATE_TASK = "coordinateTask";
    public static final String PROCESSDEFINITIONID = "processDefinitionId";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String BUSINESSKEY = "businessKey";
    public static final String BILLNO = "billNo";
    public static final String ISADMINFORWARD = "isadminforward";
    public static final String ACTIVITYID = "activityId";
    public static final String ACTIVITYNAME = "activityName";
    public static final String BIZIDENTIFYKEY = "bizIdentifyKey";
    public static final String NOTE = "note";
    public static final String TERMINALWAY = "terminalWay";
    public static final String ORIGINALPARTICIPANT = "originalparticipant";
    public static final String ENTITYNAME = "entityname";
    public static final String STARTNAME = "startname";
    public static final String STARTNAMEFORMAT = "startnameformat";
    public static final String SENDERNAMEFORMAT = "sendernameformat";
    public static final String SENDERNAME = "sendername";
    public static final String PRESENTASSIGNEE = "presentassignee";
    public static final String HANDLESTATE = "handlestate";
    public static final String ENDTIME = "endtime";
    public static final String SUSPENSIONSTATE = "suspensionstate";
    public static final String ACTIVE = "active";
    public static final String DISPLAY = "display";
    public static final String ENDTYPE = "endtype";
    public static final String PROCESSTYPE = "processtype";
    public static final String EXECUTIONTYPE = "executiontype";
    public static final String COMPOSITETASKID = "compositetaskid";
    public static final String PRIORITY = "priority";
    public static final String DELEGATEID = "delegateid";

    public TaskHandleLogEntityImpl() {
    }

    /**
     * Hands the record to AbstractEntity; from then on, every accessor acts on the inherited
     * dynamicObject.
     */
    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @SimplePropertyAttribute(name = "scenes")
    public String getScenes() {
        return this.dynamicObject.getString("scenes");
    }

    public void setScenes(String scenes) {
        this.dynamicObject.set("scenes", scenes);
    }

    @SimplePropertyAttribute(name = "ownerId")
    public Long getOwnerId() {
        // Goes through normalizeId rather than returning the raw long. The other id getters do the
        // same, except those for the composite task, delegate and group number.
        return normalizeId(this.dynamicObject.getLong("ownerId"));
    }

    public void setOwnerId(Long ownerId) {
        this.dynamicObject.set("ownerId", ownerId);
    }

    @SimplePropertyAttribute(name = "assigneeid")
    public Long getAssigneeid() {
        return normalizeId(this.dynamicObject.getLong("assigneeid"));
    }

    public void setAssigneeid(Long assigneeid) {
        this.dynamicObject.set("assigneeid", assigneeid);
    }

    @SimplePropertyAttribute(name = "opinion")
    public ILocaleString getOpinion() {
        return this.dynamicObject.getLocaleString("opinion");
    }

    public void setOpinion(ILocaleString opinion) {
        // The opinion passes through WfUtils.subILocaleString with 1990 before storing, so what is
        // stored is what that helper returns for this limit; getOpinion reads it back as is.
        this.dynamicObject.set("opinion", WfUtils.subILocaleString(opinion, 1990));
    }

    @SimplePropertyAttribute(name = "taskId")
    public Long getTaskId() {
        return normalizeId(this.dynamicObject.getLong("taskId"));
    }

    public void setTaskId(Long taskId) {
        this.dynamicObject.set("taskId", taskId);
    }

    @SimplePropertyAttribute(name = "type")
    public String getType() {
        return this.dynamicObject.getString("type");
    }

    public void setType(String type) {
        this.dynamicObject.set("type", type);
    }

    @SimplePropertyAttribute(name = "status")
    public boolean isStatus() {
        return this.dynamicObject.getBoolean("status");
    }

    public void setStatus(boolean status) {
        this.dynamicObject.set("status", status);
    }

    public boolean isSubscribe() {
        return this.dynamicObject.getBoolean("subscribe");
    }

    public void setSubscribe(boolean isSubscribe) {
        this.dynamicObject.set("subscribe", isSubscribe);
    }

    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        return this.dynamicObject.getLocaleString("assignee");
    }

    public void setAssignee(ILocaleString assignee) {
        // Stored without any limit, unlike assigneeformat, which is bounded at 490.
        this.dynamicObject.set("assignee", assignee);
    }

    @SimplePropertyAttribute(name = "originalparticipant")
    public String getOriginalParticipant() {
        return this.dynamicObject.getString("originalparticipant");
    }

    public void setOriginalParticipant(String originalParticipants) {
        // Keeps at most the first 1000 characters. A 1500-character string is stored as
        // substring(0, 1000), and one of 1000 or fewer is stored unchanged. A null argument throws
        // NullPointerException from length().
        if (originalParticipants.length() > 1000) {
            originalParticipants = originalParticipants.substring(0, 1000);
        }

        this.dynamicObject.set("originalparticipant", originalParticipants);
    }

    /**
     * Builds the snapshot map. id and type are always put, even when null. Every other entry
     * appears only when its getter returns non-null, and status and subscribe appear only when
     * true, so a false flag and an absent flag look the same. For example, a log with only taskId
     * set and subscribe true yields id, type, taskId and subscribe, plus whatever
     * addToCreateAndModifyDate adds. note, activityId, currentsubject and groupnumber are never
     * put.
     */
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>(30);
        persistentState.put("id", this.getId());
        persistentState.put("type", this.getType());
        if (this.getOwnerId() != null) {
            persistentState.put("ownerId", this.getOwnerId());
        }

        if (this.getAssigneeid() != null) {
            persistentState.put("assigneeid", this.getAssigneeid());
        }

        if (this.getOpinion() != null) {
            persistentState.put("opinion", this.getOpinion());
        }

        if (this.getTaskId() != null) {
            persistentState.put("taskId", this.getTaskId());
        }

        if (this.isStatus()) {
            persistentState.put("status", this.isStatus());
        }

        if (this.isSubscribe()) {
            persistentState.put("subscribe", this.isSubscribe());
        }

        if (this.getScenes() != null) {
            persistentState.put("scenes", this.getScenes());
        }

        if (this.getAssignee() != null) {
            persistentState.put("assignee", this.getAssignee());
        }

        if (this.getProcessDefinitionId() != null) {
            persistentState.put("processDefinitionId", this.getProcessDefinitionId());
        }

        if (this.getProcessInstanceId() != null) {
            persistentState.put("processInstanceId", this.getProcessInstanceId());
        }

        if (this.getBusinessKey() != null) {
            persistentState.put("businessKey", this.getBusinessKey());
        }

        if (this.getBillNo() != null) {
            persistentState.put("billNo", this.getBillNo());
        }

        if (this.getPresentAssignee() != null) {
            persistentState.put("presentassignee", this.getPresentAssignee());
        }

        if (this.getEndTime() != null) {
            persistentState.put("endtime", this.getEndTime());
        }

        if (this.isDisplay() != null) {
            persistentState.put("display", this.isDisplay());
        }

        if (this.getExecutionType() != null) {
            persistentState.put("executiontype", this.getExecutionType());
        }

        // Priority is read through getPriority_2, the getter paired with setPriority.
        if (this.getPriority_2() != null) {
            persistentState.put("priority", this.getPriority_2());
        }

        if (this.getCompositeTaskId() != null) {
            persistentState.put("compositetaskid", this.getCompositeTaskId());
        }

        // taskstate and sourcename have no key constant above, so these literals are their only
        // names in the map.
        if (this.getTaskState() != null) {
            persistentState.put("taskstate", this.getTaskState());
        }

        // Date entries come from the inherited helper, and the keys it uses are chosen there, not
        // in this class.
        this.addToCreateAndModifyDate(persistentState);
        if (this.getSourceName() != null) {
            persistentState.put("sourcename", this.getSourceName());
        }

        return persistentState;
    }

    /**
     * The property literals in this class are looked up on a DynamicObject of this type.
     */
    public String getDynObjTypeName() {
        return "wf_taskhandlelog";
    }

    @KSMethod
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        // Marked with KSMethod like the bill number and business key getters, while most getters
        // here carry only the property attribute.
        return normalizeId(this.dynamicObject.getLong("processInstanceId"));
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.dynamicObject.set("processInstanceId", processInstanceId);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        return normalizeId(this.dynamicObject.getLong("processDefinitionId"));
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "billNo")
    public String getBillNo() {
        return this.dynamicObject.getString("billNo");
    }

    public void setBillNo(String billNo) {
        this.dynamicObject.set("billNo", billNo);
    }

    @KSMethod
    @SimplePropertyAttribute(name = "businessKey")
    public String getBusinessKey() {
        return this.dynamicObject.getString("businessKey");
    }

    public void setBusinessKey(String businessKey) {
        this.dynamicObject.set("businessKey", businessKey);
    }

    @SimplePropertyAttribute(name = "isadminforward")
    public void setIsadminforward(Boolean isadminforward) {
        this.dynamicObject.set("isadminforward", isadminforward);
    }

    public Boolean getIsadminforward() {
        return this.dynamicObject.getBoolean("isadminforward");
    }

    public String getActivityId() {
        return this.dynamicObject.getString("activityId");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "activityId")
    public void setActivityId(String activityId) {
        this.dynamicObject.set("activityId", activityId);
    }

    public ILocaleString getActivityName() {
        return this.dynamicObject.getLocaleString("activityName");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "activityName")
    public void setActivityName(ILocaleString activityName) {
        this.dynamicObject.set("activityName", activityName);
    }

    public String getBizIdentifyKey() {
        return this.dynamicObject.getString("bizIdentifyKey");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "bizIdentifyKey")
    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.dynamicObject.set("bizIdentifyKey", bizIdentifyKey);
    }

    public ILocaleString getNote() {
        return this.dynamicObject.getLocaleString("note");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "note")
    public void setNote(ILocaleString note) {
        this.dynamicObject.set("note", WfUtils.subILocaleString(note, 490));
    }

    public String getTerminalWay() {
        return this.dynamicObject.getString("terminalWay");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "terminalWay")
    public void setTerminalWay(String terminalWay) {
        this.dynamicObject.set("terminalWay", terminalWay);
    }

    public ILocaleString getOwner() {
        return this.dynamicObject.getLocaleString("owner");
    }

    public void setOwner(ILocaleString owner) {
        this.dynamicObject.set("owner", owner);
    }

    public ILocaleString getOwnerFormat() {
        ILocaleString ownerFormat = this.dynamicObject.getLocaleString("ownerformat");
        // An empty formatted owner, as judged by WfUtils.isEmpty, falls back to getOwner, so a log
        // written with only owner still returns a value here. The fallback is not written back to
        // ownerformat.
        if (WfUtils.isEmpty(ownerFormat)) {
            ownerFormat = this.getOwner();
        }

        return ownerFormat;
    }

    public void setOwnerFormat(ILocaleString ownerFormat) {
        // Bounded with 490 through WfUtils.subILocaleString, while setOwner stores owner with no
        // limit.
        this.dynamicObject.set("ownerformat", WfUtils.subILocaleString(ownerFormat, 490));
    }

    public ILocaleString getAssigneeFormat() {
        ILocaleString assigneeFormat = this.dynamicObject.getLocaleString("assigneeformat");
        // Same fallback as getOwnerFormat, using getAssignee when assigneeformat is empty.
        if (WfUtils.isEmpty(assigneeFormat)) {
            assigneeFormat = this.getAssignee();
        }

        return assigneeFormat;
    }

    public void setAssigneeFormat(ILocaleString assigneeFormat) {
        this.dynamicObject.set("assigneeformat", WfUtils.subILocaleString(assigneeFormat, 490));
    }

    @SimplePropertyAttribute(name = "currentsubject")
    public ILocaleString getCurrentSubject() {
        return this.dynamicObject.getLocaleString("currentsubject");
    }

    public void setCurrentSubject(ILocaleString currentSubject) {
        // Uses 2990, the largest limit applied by any setter in this class.
        this.dynamicObject.set("currentsubject", WfUtils.subILocaleString(currentSubject, 2990));
    }

    @SimplePropertyAttribute(
            name = "entityName"
    )
    public ILocaleString getEntityName() {
        return this.dynamicObject.getLocaleString("entityName");
    }

    public void setEntityName(ILocaleString entityName) {
        this.dynamicObject.set("entityName", entityName);
    }

    @SimplePropertyAttribute(
            name = "startName"
    )
    public ILocaleString getStartName() {
        return this.dynamicObject.getLocaleString("startName");
    }

    public void setStartName(ILocaleString startName) {
        // startName is bounded at 200 and startnameformat at 300. The two are set separately, and
        // neither getter falls back to the other.
        this.dynamicObject.set("startName", WfUtils.subILocaleString(startName, 200));
    }

    public void setStartNameFormat(ILocaleString startNameFormat) {
        this.dynamicObject.set("startnameformat", WfUtils.subILocaleString(startNameFormat, 300));
    }

    @SimplePropertyAttribute(
            name = "startnameformat"
    )
    public ILocaleString getStartNameFormat() {
        return this.dynamicObject.getLocaleString("startnameformat");
    }

    @SimplePropertyAttribute(
            name = "senderName"
    )
    public ILocaleString getSenderName() {
        return this.dynamicObject.getLocaleString("senderName");
    }

    public void setSenderName(ILocaleString senderName) {
        // Bounded at 500, the same limit used for sendernameformat and presentassignee.
        this.dynamicObject.set("senderName", WfUtils.subILocaleString(senderName, 500));
    }

    @SimplePropertyAttribute(
            name = "sendernameformat"
    )
    public ILocaleString getSenderNameFormat() {
        return this.dynamicObject.getLocaleString("sendernameformat");
    }

    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        this.dynamicObject.set("sendernameformat", WfUtils.subILocaleString(senderNameFormat, 500));
    }

    @SimplePropertyAttribute(
            name = "presentassignee"
    )
    public ILocaleString getPresentAssignee() {
        return this.dynamicObject.getLocaleString("presentassignee");
    }

    public void setPresentAssignee(ILocaleString presentAssignee) {
        this.dynamicObject.set("presentassignee", WfUtils.subILocaleString(presentAssignee, 500));
    }

    @SimplePropertyAttribute(
            name = "endTime"
    )
    public Date getEndTime() {
        // Read from endTime; getPersistentState reports this value under the lower-case key
        // endtime.
        return this.dynamicObject.getDate("endTime");
    }

    public void setEndTime(Date endTime) {
        this.dynamicObject.set("endTime", endTime);
    }

    @SimplePropertyAttribute(
            name = "display"
    )
    public Boolean isDisplay() {
        return this.dynamicObject.getBoolean("display");
    }

    public void setDisplay(Boolean isDisplay) {
        this.dynamicObject.set("display", isDisplay);
    }

    public void setEndType(String endType) {
        // endType is not part of the map built by getPersistentState, so it shows up only through
        // this getter and setter.
        this.dynamicObject.set("endType", endType);
    }

    @SimplePropertyAttribute(
            name = "endType"
    )
    public String getEndType() {
        return this.dynamicObject.getString("endType");
    }

    @SimplePropertyAttribute(
            name = "processtype"
    )
    public String getProcessType() {
        return this.dynamicObject.getString("processtype");
    }

    public void setProcessType(String processType) {
        this.dynamicObject.set("processtype", processType);
    }

    @SimplePropertyAttribute(
            name = "executionType"
    )
    public String getExecutionType() {
        // Read from executionType; getPersistentState reports it under the key executiontype.
        return this.dynamicObject.getString("executionType");
    }

    public void setExecutionType(String executionType) {
        this.dynamicObject.set("executionType", executionType);
    }

    public void setCompositeTaskId(Long compitaskid) {
        this.dynamicObject.set("compositetaskid", compitaskid);
    }

    @SimplePropertyAttribute(
            name = "compositetaskid"
    )
    public Long getCompositeTaskId() {
        // Read directly, without normalizeId, like getDelegateId.
        return this.dynamicObject.getLong("compositetaskid");
    }

    @SimplePropertyAttribute(
            name = "priority"
    )
    public Integer getPriority_2() {
        return this.dynamicObject.getInt("priority");
    }

    public void setPriority(Integer priority) {
        this.dynamicObject.set("priority", priority);
    }

    public void setTaskState(String taskState) {
        // Also feeds the taskstate entry of getPersistentState when it is non-null.
        this.dynamicObject.set("taskstate", taskState);
    }

    @SimplePropertyAttribute(
            name = "taskstate"
    )
    public String getTaskState() {
        return this.dynamicObject.getString("taskstate");
    }

    public void setSource(String source) {
        // source, biztype and biztraceno are plain string properties that getPersistentState does
        // not include.
        this.dynamicObject.set("source", source);
    }

    @SimplePropertyAttribute(
            name = "source"
    )
    public String getSource() {
        return this.dynamicObject.getString("source");
    }

    public void setBizType(String bizType) {
        this.dynamicObject.set("biztype", bizType);
    }

    @SimplePropertyAttribute(
            name = "biztype"
    )
    public String getBizType() {
        return this.dynamicObject.getString("biztype");
    }

    @SimplePropertyAttribute(
            name = "biztraceno"
    )
    public String getBizTraceNo() {
        return this.dynamicObject.getString("biztraceno");
    }

    public void setBizTraceNo(String bizTraceNo) {
        this.dynamicObject.set("biztraceno", bizTraceNo);
    }

    @SimplePropertyAttribute(
            name = "groupnumber"
    )
    public Long getGroupNumber() {
        // The group may be stored as a referenced object or as a plain id.
        Object groupNumber = this.dynamicObject.get("groupnumber");
        // A referenced object yields its id property, and anything else is read as a long from
        // groupnumber itself. setGroupNumber stores a plain Long, so the object branch applies
        // only when the property was filled some other way.
        return groupNumber instanceof DynamicObject ? ((DynamicObject)groupNumber).getLong("id") : this.dynamicObject.getLong("groupnumber");
    }

    public void setGroupNumber(Long number) {
        this.dynamicObject.set("groupnumber", number);
    }

    @SimplePropertyAttribute(
            name = "delegateid"
    )
    public Long getDelegateId() {
        return this.dynamicObject.getLong("delegateid");
    }

    public void setDelegateId(Long delegateId) {
        this.dynamicObject.set("delegateid", delegateId);
    }

    public void setSourceName(ILocaleString sourceName) {
        // Stored without a length limit; getPersistentState includes it only when non-null.
        this.dynamicObject.set("sourcename", sourceName);
    }

    @SimplePropertyAttribute(
            name = "sourcename"
    )
    public ILocaleString getSourceName() {
        return this.dynamicObject.getLocaleString("sourcename");
    }
}
