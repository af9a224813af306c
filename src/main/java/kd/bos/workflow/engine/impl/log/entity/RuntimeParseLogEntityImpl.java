/*
 * Stores one workflow runtime parse log record as a DynamicObject of the wf_runtimeparselog entity
 * type, and reads and writes each property through that object under the string keys declared
 * below. create() builds an empty record from cached metadata, callers fill it through the
 * setters, and getPersistentState copies the current values into a map. The message is stored
 * twice: logmsg, capped by setLogMsg, and logmsg_tag, which setLogMsgDetail stores as given. Some
 * Java names differ from their column keys, e.g. parse time maps to opdate, parse scene to opname
 * and description to opdesc.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class RuntimeParseLogEntityImpl extends AbstractEntity implements RuntimeParseLogEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Property keys of the wf_runtimeparselog entity; each getter annotation, setter and
     * persistent-state entry for a property uses the same constant, so renaming a key changes all
     * three together.
     */
    private static final String ENTITYNUMBER = "entitynumber";

    private static final String BILLNO = "billno";

    private static final String NAME = "name";

    private static final String ACTIVITYNAME = "activityname";

    private static final String OPDATE = "opdate";

    private static final String PROCESSDEFINTIONID = "processdefintionid";

    private static final String PROCESSINSTANCEID = "processinstanceid";

    private static final String TASKID = "taskid";

    private static final String BUSINESSKEY = "businesskey";

    private static final String LOGMSG = "logmsg";

    private static final String LOGMSG_TAG = "logmsg_tag";

    private static final String OPNAME = "opname";

    private static final String PROCESSTYPE = "processtype";

    private static final String ACTIVITYID = "activityid";

    private static final String PARSETYPE = "parsetype";

    private static final String OPDESC = "opdesc";

    private static final String USERNAME = "username";

    private static final String SUBPROCESS = "subprocess";

    public static RuntimeParseLogEntityImpl create() {
        // The entity type is looked up by its number in EntityMetadataCache, so the returned
        // record starts with no values set.
        return new RuntimeParseLogEntityImpl(new DynamicObject(EntityMetadataCache.getDataEntityType("wf_runtimeparselog")));
    }

    public RuntimeParseLogEntityImpl(DynamicObject obj) {
        super(obj);
    }

    @Override
    public Object getPersistentState() {
        // Seventeen entries are put; an initial capacity of 18 gives a 32-slot table with a resize
        // threshold of 24 at the default 0.75 load factor, so the map never resizes while filling.
        // The logmsg_tag detail is not one of the keys put here.
        Map<String, Object> persistentState = new HashMap<>(18);
        persistentState.put(ENTITYNUMBER, getEntityNumber());
        persistentState.put(BILLNO, getBillNo());
        persistentState.put(NAME, getName());
        persistentState.put(ACTIVITYNAME, getActivityName());
        // Parse time is stored under opdate, not under a key named after the getter.
        persistentState.put(OPDATE, getParseTime());
        persistentState.put(PROCESSDEFINTIONID, getProcessDefintionId());
        persistentState.put(PROCESSINSTANCEID, getProcessInstanceId());
        persistentState.put(TASKID, getTaskId());
        persistentState.put(BUSINESSKEY, getBusinessKey());
        persistentState.put(LOGMSG, getLogMsg());
        // Parse scene is stored under opname.
        persistentState.put(OPNAME, getParseScene());
        persistentState.put(PROCESSTYPE, getProcessType());
        persistentState.put(ACTIVITYID, getActivityId());
        persistentState.put(PARSETYPE, getParseType());
        // The description is stored under opdesc.
        persistentState.put(OPDESC, getDesc());
        persistentState.put(USERNAME, getUserName());
        // isSubProcess returns the stored String, not a boolean, so the map holds that string.
        persistentState.put(SUBPROCESS, isSubProcess());
        return persistentState;
    }

    @SimplePropertyAttribute(name = USERNAME)
    public String getUserName() {
        return dynamicObject.getString(USERNAME);
    }

    public void setUserName(String userName) {
        dynamicObject.set(USERNAME, userName);
    }

    @SimplePropertyAttribute(name = ENTITYNUMBER)
    public String getEntityNumber() {
        return dynamicObject.getString(ENTITYNUMBER);
    }

    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(ENTITYNUMBER, entityNumber);
    }

    @SimplePropertyAttribute(name = BILLNO)
    public String getBillNo() {
        return dynamicObject.getString(BILLNO);
    }

    public void setBillNo(String billNo) {
        dynamicObject.set(BILLNO, billNo);
    }

    @SimplePropertyAttribute(name = NAME)
    public String getName() {
        return dynamicObject.getString(NAME);
    }

    /**
     * Returns the same value as getName; no separate property stands behind it.
     */
    public String getName_2() {
        return getName();
    }

    public void setName(String name) {
        dynamicObject.set(NAME, name);
    }

    @SimplePropertyAttribute(name = ACTIVITYNAME)
    public String getActivityName() {
        return dynamicObject.getString(ACTIVITYNAME);
    }

    public void setActivityName(String activityName) {
        dynamicObject.set(ACTIVITYNAME, activityName);
    }

    @SimplePropertyAttribute(name = OPDATE)
    public Date getParseTime() {
        // Read as a Date from opdate; setParseTime writes the same key.
        return dynamicObject.getDate(OPDATE);
    }

    public void setParseTime(Date parseTime) {
        dynamicObject.set(OPDATE, parseTime);
    }

    @SimplePropertyAttribute(name = PROCESSDEFINTIONID)
    public Long getProcessDefintionId() {
        return dynamicObject.getLong(PROCESSDEFINTIONID);
    }

    public void setProcessDefintionId(Long processDefintionId) {
        dynamicObject.set(PROCESSDEFINTIONID, processDefintionId);
    }

    @SimplePropertyAttribute(name = PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return dynamicObject.getLong(PROCESSINSTANCEID);
    }

    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
    }

    @SimplePropertyAttribute(name = TASKID)
    public Long getTaskId() {
        return dynamicObject.getLong(TASKID);
    }

    public void setTaskId(Long taskId) {
        dynamicObject.set(TASKID, taskId);
    }

    @SimplePropertyAttribute(name = BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(BUSINESSKEY);
    }

    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BUSINESSKEY, businessKey);
    }

    @SimplePropertyAttribute(name = LOGMSG)
    public String getLogMsg() {
        return dynamicObject.getString(LOGMSG);
    }

    public void setLogMsg(String logMsg) {
        // A null message is stored as null; only non-null text goes through
        // WfUtils.subStringForMax with a limit of 400.
        if(logMsg != null){
            logMsg = WfUtils.subStringForMax(logMsg,400);
        }
        dynamicObject.set(LOGMSG, logMsg);
    }

    /**
     * Unlike setLogMsg, the detail text is stored without any length cap, so the full message can
     * be kept here when logmsg is shortened.
     */
    public void setLogMsgDetail(String logMsgDetail) {
        dynamicObject.set(LOGMSG_TAG, logMsgDetail);
    }

    @SimplePropertyAttribute(name = LOGMSG_TAG)
    public String getLogMsgDetail() {
        return dynamicObject.getString(LOGMSG_TAG);
    }

    @SimplePropertyAttribute(name = OPNAME)
    public String getParseScene() {
        return dynamicObject.getString(OPNAME);
    }

    public void setParseScene(String parseScene) {
        dynamicObject.set(OPNAME, parseScene);
    }

    @SimplePropertyAttribute(name = PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(PROCESSTYPE);
    }

    public void setProcessType(String processType) {
        dynamicObject.set(PROCESSTYPE, processType);
    }

    @SimplePropertyAttribute(name = ACTIVITYID)
    public String getActivityId() {
        return dynamicObject.getString(ACTIVITYID);
    }

    public void setActivityId(String activityId) {
        dynamicObject.set(ACTIVITYID, activityId);
    }

    @SimplePropertyAttribute(name = PARSETYPE)
    public String getParseType() {
        return dynamicObject.getString(PARSETYPE);
    }

    public void setParseType(String parseType) {
        dynamicObject.set(PARSETYPE, parseType);
    }

    @SimplePropertyAttribute(name = OPDESC)
    public String getDesc() {
        return dynamicObject.getString(OPDESC);
    }

    public void setDesc(String desc) {
        dynamicObject.set(OPDESC, desc);
    }

    @SimplePropertyAttribute(name = SUBPROCESS)
    public String isSubProcess() {
        return dynamicObject.getString(SUBPROCESS);
    }

    public void setSubProcess(String subProcess) {
        dynamicObject.set(SUBPROCESS, subProcess);
    }
}
