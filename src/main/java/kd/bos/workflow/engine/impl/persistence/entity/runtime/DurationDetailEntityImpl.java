/*
 * Implements the suspension detail record on top of a DynamicObject. Each getter reads, and each
 * setter writes, the property keyed by the matching constant from DurationDetailEntityConstants,
 * and the getter's SimplePropertyAttribute names that same key. getPersistentState turns the
 * current values into a map keyed by those constants. getDynObjTypeName gives the entity type the
 * record belongs to. Setters do no checks, so whatever is passed, null included, is stored as
 * given.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityConstants.*;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 	流程/任务时长明细表 Entity实现类
 */
public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity, Serializable {

    private static final long serialVersionUID = 5097663496924505819L;

    public DurationDetailEntityImpl() {}

    public DurationDetailEntityImpl(DynamicObject entity) {
        super(entity);
    }

    @Override
    public Object getPersistentState() {
        // 21 is only a starting capacity. This method puts up to 19 entries of its own (id plus 18
        // optional fields), and the map grows if more are added.
        Map<String, Object> persistentState = new HashMap<>(21);

        Long id = getId();
        // The id is put even when null, unlike every field below, which is left out of the map
        // when its getter returns null.
        persistentState.put("id", id);

        String processNumber = getProcessNumber();
        if(processNumber != null) {
            persistentState.put(PROCESSNUMBER, processNumber);
        }

        ILocaleString processName = getProcessName();
        if(processName != null) {
            persistentState.put(PROCESSNAME, processName);
        }

        String businessKey = getBusinessKey();
        if(businessKey != null) {
            persistentState.put(BUSINESSKEY, businessKey);
        }

        Long processDefinitionId = getProcessDefinitionId();
        if(processDefinitionId != null) {
            // The id getters used in these checks pass through normalizeId, so the test sees the
            // normalized value, not the raw stored one.
            persistentState.put(PROCESSDEFINITIONID, processDefinitionId);
        }

        Long processInstanceId = getProcessInstanceId();
        if(processInstanceId != null) {
            persistentState.put(PROCESSINSTANCEID, processInstanceId);
        }

        String activityId = getActivityId();
        if(activityId != null) {
            persistentState.put(ACTIVITYID, activityId);
        }

        ILocaleString activityName = getActivityName();
        if(activityName != null) {
            persistentState.put(ACTIVITYNAME, activityName);
        }

        Long activityInstanceId = getActivityInstanceId();
        if(activityInstanceId != null) {
            persistentState.put(ACTIVITYINSTANCEID, activityInstanceId);
        }

        Long taskId = getTaskId();
        if(taskId != null) {
            persistentState.put(TASKID, taskId);
        }

        Date suspendTime = getSuspendTime();
        if(suspendTime != null) {
            persistentState.put(SUSPENDTIME, suspendTime);
        }

        // While suspension is in force this is null and stays out of the map, so such a record is
        // saved with no undo time.
        Date undoSuspendTime = getUndoSuspendTime();
        if(undoSuspendTime != null) {
            persistentState.put(UNDOSUSPENDTIME, undoSuspendTime);
        }

        Long suspendDuration = getSuspendDuration();
        if(suspendDuration != null) {
            persistentState.put(SUSPENDDURATION, suspendDuration);
        }

        Long calendarDuration = getCalendarDuration();
        if(calendarDuration != null) {
            persistentState.put(CALENDARDURATION, calendarDuration);
        }

        Long realDuration = getRealDuration();
        if(realDuration != null) {
            persistentState.put(REALDURATION, realDuration);
        }

        ILocaleString suspendReason = getSuspendReason();
        if(suspendReason != null) {
            persistentState.put(SUSPENDREASON, suspendReason);
        }

        Long suspenderId = getSuspenderId();
        if(suspenderId != null) {
            persistentState.put(SUSPENDERID, suspenderId);
        }

        String errorType = getErrorType();
        if(errorType != null) {
            persistentState.put(ERRORTYPE, errorType);
        }

        String type = getType();
        if(type != null) {
            persistentState.put(TYPE, type);
        }

        // This inherited helper receives the map after all field entries are in it, and whatever
        // it adds is returned along with them.
        addToCreateAndModifyDate(persistentState);

        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // This is the same type name the manager returns from getEntityName and uses for its
        // queries.
        return "wf_durationdetail";
    }

    /***getter and setter***/

    @Override
    @SimplePropertyAttribute(name = PROCESSNUMBER)
    public String getProcessNumber() {
        // Each getter reads the property named by its constant. SimplePropertyAttribute binds the
        // getter to that same key.
        return dynamicObject.getString(PROCESSNUMBER);
    }

    @Override
    public void setProcessNumber(String processNumber) {
        // Setters write straight into the DynamicObject with no validation or conversion.
        dynamicObject.set(PROCESSNUMBER, processNumber);
    }

    @Override
    @SimplePropertyAttribute(name = PROCESSNAME)
    public ILocaleString getProcessName() {
        // Read with getLocaleString, so the value comes back as an ILocaleString, as it does for
        // activity name and suspend reason.
        return dynamicObject.getLocaleString(PROCESSNAME);
    }

    @Override
    public void setProcessName(ILocaleString processName) {
        dynamicObject.set(PROCESSNAME, processName);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BUSINESSKEY, businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = PROCESSDEFINITIONID)
    public Long getProcessDefinitionId() {
        // Five id getters pass the stored value through normalizeId: process definition, process
        // instance, suspender, creator and modifier. The activity instance, task and duration
        // getters return getLong's value directly.
        return normalizeId(dynamicObject.getLong(PROCESSDEFINITIONID));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set(PROCESSDEFINITIONID, processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong(PROCESSINSTANCEID));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = ACTIVITYID)
    public String getActivityId() {
        return dynamicObject.getString(ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(ACTIVITYID, activityId);
    }

    @Override
    @SimplePropertyAttribute(name = ACTIVITYNAME)
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString(ACTIVITYNAME);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set(ACTIVITYNAME, activityName);
    }

    @Override
    @SimplePropertyAttribute(name = ACTIVITYINSTANCEID)
    public Long getActivityInstanceId() {
        // Returned straight from getLong, without normalizeId, unlike the process ids.
        return dynamicObject.getLong(ACTIVITYINSTANCEID);
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set(ACTIVITYINSTANCEID, activityInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = TASKID)
    public Long getTaskId() {
        return dynamicObject.getLong(TASKID);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set(TASKID, taskId);
    }

    @Override
    @SimplePropertyAttribute(name = SUSPENDTIME)
    public Date getSuspendTime() {
        // Dates are read with getDate and written back exactly as given.
        return dynamicObject.getDate(SUSPENDTIME);
    }

    @Override
    public void setSuspendTime(Date suspendTime) {
        dynamicObject.set(SUSPENDTIME, suspendTime);
    }

    @Override
    @SimplePropertyAttribute(name = UNDOSUSPENDTIME)
    public Date getUndoSuspendTime() {
        return dynamicObject.getDate(UNDOSUSPENDTIME);
    }

    @Override
    public void setUndoSuspendTime(Date undoSuspendTime) {
        dynamicObject.set(UNDOSUSPENDTIME, undoSuspendTime);
    }

    @Override
    @SimplePropertyAttribute(name = SUSPENDDURATION)
    public Long getSuspendDuration() {
        // The manager adds this value up across records to get total suspended time.
        return dynamicObject.getLong(SUSPENDDURATION);
    }

    @Override
    public void setSuspendDuration(Long suspendDuration) {
        dynamicObject.set(SUSPENDDURATION, suspendDuration);
    }

    @Override
    @SimplePropertyAttribute(name = CALENDARDURATION)
    public Long getCalendarDuration() {
        return dynamicObject.getLong(CALENDARDURATION);
    }

    @Override
    public void setCalendarDuration(Long calendarDuration) {
        dynamicObject.set(CALENDARDURATION, calendarDuration);
    }

    @Override
    @SimplePropertyAttribute(name = REALDURATION)
    public Long getRealDuration() {
        return dynamicObject.getLong(REALDURATION);
    }

    @Override
    public void setRealDuration(Long realDuration) {
        dynamicObject.set(REALDURATION, realDuration);
    }

    @Override
    @SimplePropertyAttribute(name = SUSPENDREASON)
    public ILocaleString getSuspendReason() {
        return dynamicObject.getLocaleString(SUSPENDREASON);
    }

    @Override
    public void setSuspendReason(ILocaleString suspendReason) {
        dynamicObject.set(SUSPENDREASON, suspendReason);
    }

    @Override
    @SimplePropertyAttribute(name = SUSPENDERID)
    public Long getSuspenderId() {
        // The manager sets this to the id of the user in the current request.
        return normalizeId(dynamicObject.getLong(SUSPENDERID));
    }

    @Override
    public void setSuspenderId(Long suspenderId) {
        dynamicObject.set(SUSPENDERID, suspenderId);
    }

    @Override
    @SimplePropertyAttribute(name = ERRORTYPE)
    public String getErrorType() {
        return dynamicObject.getString(ERRORTYPE);
    }

    @Override
    public void setErrorType(String errorType) {
        dynamicObject.set(ERRORTYPE, errorType);
    }

    @Override
    @SimplePropertyAttribute(name = TYPE)
    public String getType() {
        return dynamicObject.getString(TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = CREATORID)
    public Long getCreatorId() {
        // Normalized the same way as the process and suspender ids.
        return normalizeId(dynamicObject.getLong(CREATORID));
    }

    @Override
    public void setCreatorId(Long createrId) {
        dynamicObject.set(CREATORID, createrId);
    }

    @Override
    @SimplePropertyAttribute(name = MODIFIERID)
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong(MODIFIERID));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(MODIFIERID, modifierId);
    }


}
