/*
 * Holds one event-engine job record in a DynamicObject of type evt_job. Each getter and setter
 * reads or writes a named property on that object. The class adds lock, executor, outcome, timing,
 * state, source and root-job fields to AbstractEvtJobEntityImpl, and getPersistentState adds those
 * fields to the map the base class builds. getRepeatJobModel builds a repeat-lock model from the
 * JSON handler configuration. The event, service and subscription id getters reuse the
 * process-instance, process-definition and execution columns.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

public class EvtJobEntityImpl extends AbstractEvtJobEntityImpl implements EvtJobEntity {

    private static final long serialVersionUID = -9041843429744223679L;

    public static final int MAX_EXCEPTION_MESSAGE_LENGTH = 255;

    public static final boolean DEFAULT_EXCLUSIVE = true;

    public static final String JOB_CONFIGURATION = "_CONFIGURATIONID_";

    public static final String JOB_TYPE_EVENT = "event";
    public static final String JOB_TYPE_MESSAGE = "message";
    public static final String JOB_TYPE_TIMER = "timer";

    // 锁定Owner ID
    public static final String LOCKOWNERID = "lockOwnerId";
    // 锁定过期时间
    public static final String LOCKEXPIRATIONTIME = "lockExpirationTime";

    public static final String EXECUTOR = "executor";
    /**
     * The constant name is spelled SUCEESS, but its value is the property name success, which
     * isSuccess, setSuccess and getPersistentState all use.
     */
    public static final String SUCEESS = "success";
    public static final String ENDTIME = "endTime";
    public static final String DURATION = "duration";
    public static final String STATE = "state";
    public static final String SOURCE = "source";
    /**
     * EvtJobEntityManagerImpl.doInsert fills this with the job's own id when it is empty, so a job
     * without a parent is its own root.
     */
    public static final String ROOTJOBID = "rootJobId";

    public EvtJobEntityImpl() {
    }

    public EvtJobEntityImpl(final DynamicObject data) {
        super(data);
    }

    @Override
    public String getDynObjTypeName() {
        // Same entity name that EvtJobEntityManagerImpl.getEntityName returns, so the entity and
        // its manager refer to one type.
        return "evt_job";
    }

    @Override
    public Object getPersistentState() {
        // Starts from the base class map and puts in the nine fields of this class under their
        // property names; a new persisted field needs its own put here, or it is left out of the
        // returned state.
        final Map<String, Object> persistentState = (Map<String, Object>)super.getPersistentState();
        persistentState.put(LOCKOWNERID, this.getLockOwnerId());
        persistentState.put(LOCKEXPIRATIONTIME, this.getLockExpirationTime());
        persistentState.put(STATE, this.getState());
        persistentState.put(EXECUTOR, this.getExecutor());
        persistentState.put(SUCEESS, this.isSuccess());
        persistentState.put(ENDTIME, this.getEndTime());
        persistentState.put(DURATION, this.getDuration());
        persistentState.put(SOURCE, this.getSource());
        persistentState.put(ROOTJOBID, this.getRootJobId());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = LOCKOWNERID)
    public String getLockOwnerId() {
        return this.dynamicObject.getString(LOCKOWNERID);
    }

    @Override
    public void setLockOwnerId(final String lockOwnerId) {
        this.dynamicObject.set(LOCKOWNERID, lockOwnerId);
    }

    @Override
    @SimplePropertyAttribute(name = LOCKEXPIRATIONTIME)
    public Date getLockExpirationTime() {
        return this.dynamicObject.getDate(LOCKEXPIRATIONTIME);
    }

    @Override
    public void setLockExpirationTime(final Date claimedUntil) {
        this.dynamicObject.set(LOCKEXPIRATIONTIME, claimedUntil);
    }

    @Override
    @SimplePropertyAttribute(name = EXECUTOR)
    public String getExecutor() {
        return this.dynamicObject.getString(EXECUTOR);
    }

    @Override
    public void setExecutor(final String executor) {
        this.dynamicObject.set(EXECUTOR, executor);
    }

    @Override
    @SimplePropertyAttribute(name = SUCEESS)
    public boolean isSuccess() {
        return this.dynamicObject.getBoolean(SUCEESS);
    }

    @Override
    public void setSuccess(boolean success) {
        this.dynamicObject.set(SUCEESS, success);
    }

    @Override
    @SimplePropertyAttribute(name = ENDTIME)
    public Date getEndTime() {
        return this.dynamicObject.getDate(ENDTIME);
    }

    @Override
    public void setEndTime(Date endTime) {
        this.dynamicObject.set(ENDTIME, endTime);
    }

    @Override
    @SimplePropertyAttribute(name = DURATION)
    public long getDuration() {
        // Returns a primitive long, so an unset duration comes back as whatever getLong yields
        // rather than null.
        return this.dynamicObject.getLong(DURATION);
    }

    @Override
    public void setDuration(long duration) {
        this.dynamicObject.set(DURATION, duration);
    }

    @Override
    @SimplePropertyAttribute(name = STATE)
    public String getState() {
        return this.dynamicObject.getString(STATE);
    }

    @Override
    public void setState(String state) {
        this.dynamicObject.set(STATE, state);
    }

    @Override
    public void setSource(final String source) {
        this.dynamicObject.set(SOURCE, source);
    }

    @Override
    @SimplePropertyAttribute(name = SOURCE)
    public String getSource() {
        return this.dynamicObject.getString(SOURCE);
    }

    @Override
    public void setRootJobId(final Long messageid) {
        this.dynamicObject.set(ROOTJOBID, messageid);
    }

    @Override
    @SimplePropertyAttribute(name = ROOTJOBID)
    public Long getRootJobId() {
        // Passes through normalizeId like getExecutionId and the other id getters; getEventId,
        // getServiceId and getSubscriptionId return the raw long instead.
        return normalizeId(this.dynamicObject.getLong(ROOTJOBID));
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("EvtJobEntity [id=").append(getId());
        strb.append("]");
        return strb.toString();
    }

    @Override
    public RepeatJobModel getRepeatJobModel() {
        // Returns null when there is no handler configuration, when the JSON has no _lockKey_
        // entry, or when that entry is an empty map. Otherwise it reads the lock key, the strategy
        // name and the type from the nested map.
        if (WfUtils.isNotEmpty(getJobHandlerConfiguration())) {
            Map<String, Object> payload = SerializationUtils.fromJsonString(getJobHandlerConfiguration(), Map.class);
            if (payload == null || payload.get("_lockKey_") == null) {
                return null;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> t = (Map<String, Object>)payload.get("_lockKey_");
            if (t == null || t.isEmpty()) {
                return null;
            }

            String o = (String)t.get(RepeatJobModel.REPEATJOBSTRATEGYKEY);
            String type = (String)t.get(RepeatJobModel.TYPE);
            // Enum.valueOf throws if the strategy entry is missing or is not a JobLockedStrategy
            // constant name, so a _lockKey_ map without a valid strategy makes this method throw
            // rather than return null.
            return new RepeatJobModel((String)t.get(RepeatJobModel.LOCKKEY),
                RepeatJobModel.JobLockedStrategy.valueOf(o), type);
        }
        return null;
    }

    @Override
    public Long getEventId() {
        // Reads the processInstanceId column under the event-id name, and returns 0 only when no
        // DynamicObject is attached.
        if (dynamicObject != null) {
            return dynamicObject.getLong("processInstanceId");
        }
        return 0L;
    }

    @Override
    public Long getServiceId() {
        // Maps the service id onto the processDefinitionId column, with the same 0 fallback as
        // getEventId.
        if (dynamicObject != null) {
            return dynamicObject.getLong("processDefinitionId");
        }
        return 0L;
    }

    @Override
    public Long getSubscriptionId() {
        // Maps the subscription id onto the executionId column, so it holds the same raw value
        // that getExecutionId passes through normalizeId.
        if (dynamicObject != null) {
            return dynamicObject.getLong("executionId");
        }
        return 0L;
    }

    @Override
    @SimplePropertyAttribute(name = "executionId")
    public Long getExecutionId() {
        return normalizeId(this.dynamicObject.getLong("executionId"));
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return normalizeId(this.dynamicObject.getLong("processInstanceId"));

    }

    @Override
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        return normalizeId(this.dynamicObject.getLong("processDefinitionId"));
    }

}
