/*
 * Backs an event log entry with a dynamic object: each accessor reads or writes one property named
 * by EventLogEntryEntityConstants on the inherited dynamicObject, and the class keeps no fields of
 * its own. Each Long id getter passes the stored long through the inherited normalizeId, while
 * getSrcJobId returns its primitive value as read. setType is the only setter that reshapes its
 * input: it caps the text at 255 characters and stores an empty string for input that
 * WfUtils.isNotEmpty rejects. getPersistentState snapshots only the data text, and toString joins
 * the timestamp and type for display.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EventLogEntryEntityImpl extends AbstractEntity implements EventLogEntryEntity {

    /**
     * No DynamicObject is handed to the superclass here, unlike the other constructor.
     */
    public EventLogEntryEntityImpl() {

    }

    /**
     * Wraps a row already loaded for this log entry; the accessors below act on it through the
     * inherited dynamicObject.
     */
    public EventLogEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }


    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(EventLogEntryEntityConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        // Starts as an empty string, so input that WfUtils.isNotEmpty rejects is stored as an
        // empty string instead of being passed through.
        String ty = "";
        if (WfUtils.isNotEmpty(type)) {
            // Keeps at most 255 characters, the length noted on the TYPE constant; for example, a
            // 300-character type keeps characters 0 to 254 and drops the last 45, while a type of
            // exactly 255 characters is stored unchanged.
            ty = type.length() <= 255 ? type : type.substring(0, 255);
        }
        dynamicObject.set(EventLogEntryEntityConstants.TYPE, ty);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.PROCESSDEFITIONID)
    public Long getProcessDefinitionId() {
        // normalizeId is applied to the value getLong returns, as in each Long id getter of this
        // class.
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.PROCESSDEFITIONID));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set(EventLogEntryEntityConstants.PROCESSDEFITIONID, processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.PROCESSINSTANCEID));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set(EventLogEntryEntityConstants.PROCESSINSTANCEID, processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.EXECUTIONID)
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.EXECUTIONID));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set(EventLogEntryEntityConstants.EXECUTIONID, executionId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.DATA)
    public String getData() {
        return dynamicObject.getString(EventLogEntryEntityConstants.DATA);
    }

    @Override
    public void setData(String data) {
        dynamicObject.set(EventLogEntryEntityConstants.DATA, data);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.USERID)
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.USERID));
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set(EventLogEntryEntityConstants.USERID, userId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.TASKID)
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.TASKID));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set(EventLogEntryEntityConstants.TASKID, taskId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.TIMESTAMP)
    public Date getTimeStamp() {
        // Returns the Date stored on the dynamic object; toString uses it as the first half of its
        // text.
        return dynamicObject.getDate(EventLogEntryEntityConstants.TIMESTAMP);
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        dynamicObject.set(EventLogEntryEntityConstants.TIMESTAMP, timeStamp);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(EventLogEntryEntityConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String busKey) {
        dynamicObject.set(EventLogEntryEntityConstants.BUSINESSKEY, busKey);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.JOBID)
    public Long getJobId() {
        return normalizeId(dynamicObject.getLong(EventLogEntryEntityConstants.JOBID));
    }

    @Override
    public void setJobId(Long jobId) {
        dynamicObject.set(EventLogEntryEntityConstants.JOBID, jobId);
    }

    @Override
    public String toString() {
        // For example, a timestamp t and type "taskCreate" give t followed by " : taskCreate"; a
        // null timestamp or type prints as "null" through string concatenation.
        return getTimeStamp() + " : " + getType();
    }

    @Override
    public Object getPersistentState() {
        // Only data is in the snapshot, so changes to the type, ids, timestamp or any other field
        // leave it equal to an earlier one.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put(EventLogEntryEntityConstants.DATA, this.getData());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.BILLNO)
    public String getBillNo() {
        return dynamicObject.getString(EventLogEntryEntityConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(EventLogEntryEntityConstants.BILLNO, billNo);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.SRCJOBID)
    public long getSrcJobId() {
        // Returned as a primitive long with no normalizeId step, so it never comes back as null.
        return dynamicObject.getLong(EventLogEntryEntityConstants.SRCJOBID);
    }

    @Override
    public void setSrcJobId(long srcJobId) {
        // The primitive argument is autoboxed to a Long when stored.
        dynamicObject.set(EventLogEntryEntityConstants.SRCJOBID, srcJobId);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.JOBTYPE)
    public String getJobType() {
        return dynamicObject.getString(EventLogEntryEntityConstants.JOBTYPE);
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set(EventLogEntryEntityConstants.JOBTYPE, jobType);
    }

    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.TRACENO)
    public String getTraceNo() {
        return dynamicObject.getString(EventLogEntryEntityConstants.TRACENO);
    }

    @Override
    public void setTraceNo(String traceNo) {
        dynamicObject.set(EventLogEntryEntityConstants.TRACENO, traceNo);
    }


    @Override
    @SimplePropertyAttribute(name = EventLogEntryEntityConstants.ELEMENTID)
    public String getElementId() {
        return dynamicObject.getString(EventLogEntryEntityConstants.ELEMENTID);
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set(EventLogEntryEntityConstants.ELEMENTID, elementId);
    }


    @Override
    public String getProcessType() {
        return null;
    }

    @Override
    public void setProcessType(String processType) {

    }
}
