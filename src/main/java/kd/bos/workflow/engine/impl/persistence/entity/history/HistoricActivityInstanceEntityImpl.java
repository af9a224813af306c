/*
 * Stores one historic activity instance record in a wrapped DynamicObject of type wf_hiactinst,
 * with each getter and setter reading or writing the property named in its
 * @SimplePropertyAttribute. Scope fields such as end time and durations come from
 * HistoricScopeInstanceEntityImpl; this class adds the activity, assignee, routing and business
 * fields. calRealDuration subtracts the suspend duration that DurationDetailEntityManager reports
 * for this instance id from the stored duration, so the duration must be set first and a process
 * engine configuration must be reachable through Context. getPersistentState gathers the fields it
 * tracks into a new map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;

/**
 * entity of historicActivityInstance
 *
 */
public class HistoricActivityInstanceEntityImpl extends HistoricScopeInstanceEntityImpl
        implements HistoricActivityInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricActivityInstanceEntityImpl() {}

    /**
     * constructor
     * 
     * @param dynamicObject
     */
    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Example: durationInMillis 10000 and suspendTime 3000 give realDurationInMillis 7000; with
     * suspendTime of 10000 or more the result stays 0, so the real duration is never negative. The
     * comparison unboxes both Long values, so each must be non-null.
     */
    @Override
    public void calRealDuration() {
        // The manager is taken from Context.getProcessEngineConfiguration(), so this works only
        // where that configuration is available.
        ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
        DurationDetailEntityManager durationDetailEntityManager =
                processEngineConfigurationImpl.getDurationDetailEntityManager();
        Long suspendTime = durationDetailEntityManager.getSuspendDurationForUndoSuspendedByActivityInstId(this.getId());
        Long durationInMillis = this.getDurationInMillis();
        long realDurationInMillis = 0L;
        if (durationInMillis > suspendTime) {
            realDurationInMillis = durationInMillis - suspendTime;
        }
        this.setRealDurationInMillis(realDurationInMillis);
    }

    /**
     * Builds a new map of 23 tracked fields on every call; step, level and cycle are not included,
     * so a change to only those leaves the map unchanged.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>(19);
        persistentState.put("endTime", this.getEndTime());
        persistentState.put("durationInMillis", this.getDurationInMillis());
        persistentState.put("realdurationinmillis", this.getRealDurationInMillis());
        persistentState.put("deleteReason", this.getDeleteReason());
        persistentState.put("executionId", this.getExecutionId());
        persistentState.put("assignee", this.getAssignee());
        persistentState.put("sourceElementId", this.getSourceElementId());
        persistentState.put("targetElementId", this.getTargetElementId());
        persistentState.put("parentTaskId", this.getParentTaskId());
        persistentState.put("executionType", this.getExecutionType());
        persistentState.put("skipReason", this.getSkipReason());
        persistentState.put("assigneeId", this.getAssigneeId());
        persistentState.put("taskId", this.getTaskId());
        persistentState.put("activityId", this.getActivityId());
        persistentState.put("activityName", this.getActivityName());
        persistentState.put("activityType", this.getActivityType());
        persistentState.put("calledProcessInstanceId", this.getCalledProcessInstanceId());
        persistentState.put("joinFlag", this.getJoinFlag());
        persistentState.put("forkPath", this.getForkPath());
        persistentState.put("biztraceno", this.getBizTraceNo());
        persistentState.put("businessKey", this.getBusinessKey());
        persistentState.put("entitynumber", this.getEntityNumber());
        persistentState.put("billno", this.getBillNo());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "activityId")
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityName")
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    @SimplePropertyAttribute(name = "activityType")
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    /**
     * Most Long id getters here pass the stored value through the inherited normalizeId before
     * returning it.
     */
    @Override
    @SimplePropertyAttribute(name = "executionId")
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    @SimplePropertyAttribute(name = "assigneeId")
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskId")
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    /**
     * Unlike the other id getters in this class, this value is returned straight from getLong
     * without normalizeId.
     */
    @Override
    @SimplePropertyAttribute(name = "calledProcessInstanceId")
    public Long getCalledProcessInstanceId() {
        return dynamicObject.getLong("calledProcessInstanceId");
    }

    @Override
    public void setCalledProcessInstanceId(Long calledProcessInstanceId) {
        dynamicObject.set("calledProcessInstanceId", calledProcessInstanceId);
    }

    /**
     * Returns the inherited getCreateDate value.
     */
    public Date getTime() {
        return getCreateDate();
    }

    /**
     * Prints only id, activityId and activityName; the name is an ILocaleString, so its text comes
     * from that type's toString.
     */
    @Override
    public String toString() {
        return "HistoricActivityInstanceEntity[" + "id=" + getId() + ", activityId=" + getActivityId()
            + ", activityName=" + getActivityName() + "]";
    }

    @Override
    @SimplePropertyAttribute(name = "sourceElementId")
    public Long getSourceElementId() {
        return normalizeId(dynamicObject.getLong("sourceElementId"));
    }

    @Override
    public void setSourceElementId(Long sourceElementId) {
        dynamicObject.set("sourceElementId", sourceElementId);
    }

    @Override
    @SimplePropertyAttribute(name = "targetElementId")
    public Long getTargetElementId() {
        return normalizeId(dynamicObject.getLong("targetElementId"));
    }

    @Override
    public void setTargetElementId(Long targetElementId) {
        dynamicObject.set("targetElementId", targetElementId);
    }

    @Override
    @SimplePropertyAttribute(name = "parentTaskId")
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parentTaskId", parentTaskId);
    }

    @Override
    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    /**
     * The assignee goes through WfUtils.subILocaleString with 100 before it is stored, unlike the
     * other ILocaleString setters here, which store the value as given.
     */
    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee",
            WfUtils.subILocaleString(assignee, 100));
    }

    @Override
    @SimplePropertyAttribute(name = "executionType")
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    @SimplePropertyAttribute(name = "skipReason")
    public ILocaleString getSkipReason() {
        return dynamicObject.getLocaleString("skipReason");
    }

    @Override
    public void setSkipReason(ILocaleString skipReason) {
        dynamicObject.set("skipReason", skipReason);
    }

    @Override
    @SimplePropertyAttribute(name = "step")
    public int getStep() {
        return dynamicObject.getInt("step");
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    @SimplePropertyAttribute(name = "cycle")
    public String getCycle() {
        return dynamicObject.getString("cycle");
    }

    @Override
    public void setCycle(String cycle) {
        dynamicObject.set("cycle", cycle);
    }

    @Override
    @SimplePropertyAttribute(name = "level")
    public int getLevel() {
        return dynamicObject.getInt("level");
    }

    @Override
    @SimplePropertyAttribute(name = "joinFlag")
    public String getJoinFlag() {
        return dynamicObject.getString("joinFlag");
    }

    @Override
    public void setJoinFlag(String joinFlag) {
        dynamicObject.set("joinFlag", joinFlag);
    }

    @Override
    @SimplePropertyAttribute(name = "forkPath")
    public String getForkPath() {
        return dynamicObject.getString("forkPath");
    }

    @Override
    public void setForkPath(String forkPath) {
        dynamicObject.set("forkPath", forkPath);
    }

    /**
     * setLevel is placed apart from getLevel but writes the same level property that getLevel
     * reads.
     */
    @Override
    public void setLevel(int level) {
        dynamicObject.set("level", level);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiactinst";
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

    /**
     * businessKey, entitynumber and billno are plain strings stored as given, and all three are
     * part of getPersistentState.
     */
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
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }
}
