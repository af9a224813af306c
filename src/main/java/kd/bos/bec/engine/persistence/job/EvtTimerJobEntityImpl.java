/*
 * The job wraps a DynamicObject of evt_timerjob, and every getter and setter here reads or writes
 * that object directly. getPersistentState extends the parent's state map with the two lock
 * fields. The three process ids go through the parent's normalizeId.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A timed event job (evt_timerjob): an event job that waits for its due date, with the lock of the
 * node that moves it on.
 */
public class EvtTimerJobEntityImpl extends AbstractEvtJobEntityImpl implements EvtTimerJobEntity {

    private static final long serialVersionUID = 1L;

    /**
     * One constant serves as the property name, the annotation name and the persistent-state key,
     * so the three always match.
     */
    public static final String LOCKOWNERID = "lockOwnerId";
    public static final String LOCKEXPIRATIONTIME = "lockExpirationTime";

    public EvtTimerJobEntityImpl() {
    }

    public EvtTimerJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "evt_timerjob";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getPersistentState() {
        // Relies on the parent's state being a mutable Map, which is then filled in place.
        Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
        persistentState.put(LOCKOWNERID, getLockOwnerId());
        persistentState.put(LOCKEXPIRATIONTIME, getLockExpirationTime());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = LOCKOWNERID)
    public String getLockOwnerId() {
        return dynamicObject.getString(LOCKOWNERID);
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set(LOCKOWNERID, lockOwnerId);
    }

    @Override
    @SimplePropertyAttribute(name = LOCKEXPIRATIONTIME)
    public Date getLockExpirationTime() {
        return dynamicObject.getDate(LOCKEXPIRATIONTIME);
    }

    @Override
    public void setLockExpirationTime(Date lockExpirationTime) {
        dynamicObject.set(LOCKEXPIRATIONTIME, lockExpirationTime);
    }

    /**
     * The subscription, event and service ids are read as stored, as the other event job entities
     * read them.
     */
    @Override
    @SimplePropertyAttribute(name = "executionId")
    public Long getExecutionId() {
        // EvtTimerJobEntityManagerImpl filters this column with a subscription id.
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }
}
