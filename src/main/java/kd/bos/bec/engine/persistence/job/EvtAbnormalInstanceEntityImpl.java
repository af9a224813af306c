/*
 * Event-center entity for abnormal job instances. It stores lock, executor, outcome, timing,
 * state, source and root-job fields in the wrapped dynamic object, next to the inherited event
 * fields. The subscription, service and event ids are views over the executionId,
 * processDefinitionId and processInstanceId columns. getRepeatJobModel builds a locking model from
 * the JSON job handler configuration and returns null when that configuration has no usable lock
 * section.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

public class EvtAbnormalInstanceEntityImpl extends AbstractEvtJobEntityImpl implements EvtAbnormalInstanceEntity {

    /**
     * The keys below name the dynamic object properties; each getter and setter pair reads and
     * writes through the same key.
     */
    public static final String LOCKOWNERID = "lockOwnerId";

    public static final String LOCKEXPIRATIONTIME = "lockExpirationTime";

    public static final String EXECUTOR = "executor";

    public static final String SUCEESS = "success";

    public static final String ENDTIME = "endTime";

    public static final String DURATION = "duration";

    public static final String STATE = "state";

    public static final String SOURCE = "source";

    public static final String ROOTJOBID = "rootJobId";
    private static final long serialVersionUID = 3811166934931689078L;

    public EvtAbnormalInstanceEntityImpl() {
    }

    public EvtAbnormalInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public final String getDynObjTypeName() {
        // EvtAbnormalInstanceEntityManagerImpl.getEntityName returns the same constant, so the
        // entity and its manager refer to the same dynamic object type.
        return EventConstants.EVT_ABNORMALINSTANCE;
    }

    /**
     * Parses the handler configuration as a JSON map and reads its "_lockKey_" map. For example, a
     * configuration whose "_lockKey_" entry holds a lock key, a strategy name and a type yields a
     * model built from those three values, while "{}" or an empty "_lockKey_" map falls through to
     * null.
     */
    @Override
    public RepeatJobModel getRepeatJobModel() {
        if (WfUtils.isNotEmpty(getJobHandlerConfiguration())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload =
                (Map<String, Object>)SerializationUtils.fromJsonString(getJobHandlerConfiguration(), Map.class);

            // The "_lockKey_" value is cast to a map, so a non-map value there raises
            // ClassCastException.
            if (payload != null && payload.get("_lockKey_") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> lockKeyParams = (Map<String, Object>)payload.get("_lockKey_");

                if (lockKeyParams != null && !lockKeyParams.isEmpty()) {
                    String strategyName = (String)lockKeyParams.get(RepeatJobModel.REPEATJOBSTRATEGYKEY);
                    String type = (String)lockKeyParams.get(RepeatJobModel.TYPE);

                    // JobLockedStrategy.valueOf throws NullPointerException when the strategy
                    // entry is missing and IllegalArgumentException when the name matches no
                    // constant; the lock key and type are passed on as read, possibly null.
                    return new RepeatJobModel((String)lockKeyParams.get(RepeatJobModel.LOCKKEY),
                        RepeatJobModel.JobLockedStrategy.valueOf(strategyName), type);
                }
            }

        }
        return null;
    }

    @Override
    @SimplePropertyAttribute(name = "lockOwnerId")
    public String getLockOwnerId() {
        return dynamicObject.getString(EvtAbnormalInstanceEntityImpl.LOCKOWNERID);
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.LOCKOWNERID, lockOwnerId);
    }

    @Override
    @SimplePropertyAttribute(name = "lockExpirationTime")
    public Date getLockExpirationTime() {
        return dynamicObject.getDate(EvtAbnormalInstanceEntityImpl.LOCKEXPIRATIONTIME);
    }

    @Override
    public void setLockExpirationTime(Date claimedUntil) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.LOCKEXPIRATIONTIME, claimedUntil);
    }

    @Override
    @SimplePropertyAttribute(name = "executor")
    public String getExecutor() {
        return dynamicObject.getString(EvtAbnormalInstanceEntityImpl.EXECUTOR);
    }

    @Override
    public void setExecutor(String executor) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.EXECUTOR, executor);
    }

    @Override
    @SimplePropertyAttribute(name = "success")
    public boolean isSuccess() {
        // The SUCEESS constant holds the "success" key, the same name the annotation above uses.
        return dynamicObject.getBoolean(EvtAbnormalInstanceEntityImpl.SUCEESS);
    }

    @Override
    public void setSuccess(boolean success) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.SUCEESS, success);
    }

    @Override
    @SimplePropertyAttribute(name = "endTime")
    public Date getEndTime() {
        return dynamicObject.getDate(EvtAbnormalInstanceEntityImpl.ENDTIME);
    }

    @Override
    public void setEndTime(Date abnormalTime) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.ENDTIME, abnormalTime);
    }

    @Override
    @SimplePropertyAttribute(name = "duration")
    public long getDuration() {
        return dynamicObject.getLong(EvtAbnormalInstanceEntityImpl.DURATION);
    }

    @Override
    public void setDuration(long duration) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.DURATION, duration);
    }

    @Override
    @SimplePropertyAttribute(name = "state")
    public String getState() {
        return dynamicObject.getString(EvtAbnormalInstanceEntityImpl.STATE);
    }

    @Override
    public void setState(String state) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.STATE, state);
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.SOURCE, source);
    }

    @Override
    @SimplePropertyAttribute(name = "source")
    public String getSource() {
        return dynamicObject.getString(EvtAbnormalInstanceEntityImpl.SOURCE);
    }

    /**
     * When this root job id is empty at insert, EvtAbnormalInstanceEntityManagerImpl fills it with
     * the entity's own id.
     */
    @Override
    public void setRootJobId(Long messageid) {
        dynamicObject.set(EvtAbnormalInstanceEntityImpl.ROOTJOBID, messageid);
    }

    @Override
    @SimplePropertyAttribute(name = "rootJobId")
    public Long getRootJobId() {
        return normalizeId(dynamicObject.getLong(EvtAbnormalInstanceEntityImpl.ROOTJOBID));
    }

    /**
     * Reads the executionId column directly, without normalizeId, and returns 0L instead of
     * failing when no dynamic object is attached; getServiceId and getEventId below follow the
     * same pattern for processDefinitionId and processInstanceId.
     */
    @Override
    public Long getSubscriptionId() {
        if (dynamicObject != null) {
            return dynamicObject.getLong("executionId");
        }
        return 0L;
    }

    @Override
    public Long getServiceId() {
        if (dynamicObject != null) {
            return dynamicObject.getLong("processDefinitionId");
        }
        return 0L;
    }

    @Override
    public Long getEventId() {
        if (dynamicObject != null) {
            return dynamicObject.getLong("processInstanceId");
        }
        return 0L;
    }

    /**
     * These annotated getters map the inherited execution, process instance and process definition
     * ids onto the same columns that the subscription, event and service getters read, and they
     * pass each value through normalizeId.
     */
    @Override
    @SimplePropertyAttribute(name = "executionId")
    public Long getExecutionId() {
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
