/*
 * Wraps a stored wf_dynamicresource row as a typed dynamic-resource entity, and every getter and
 * setter reads or writes one key of the inherited dynamicObject under a name from
 * DynamicResourceEntityConstants. Each annotated getter is tied to the property key of the same
 * name. The process-definition, process-instance and activity-instance id getters pass the stored
 * long through the inherited normalizeId before returning it. getPersistentState builds a fresh
 * snapshot map of six of these values. DynamicResourceEntityManagerImpl stores and finds these
 * entities under the same object name that getDynObjTypeName returns.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 动态资源
 */
public class DynamicResourceEntityImpl extends AbstractEntity implements DynamicResourceEntity, Serializable {

    /**
     * Fixed version for Java serialization, declared because the class implements Serializable;
     * changing it makes instances serialized under the old value unreadable by this class.
     */
    private static final long serialVersionUID = 1L;


    /**
     * No DynamicObject is handed to the superclass here, unlike the other constructor.
     */
    public DynamicResourceEntityImpl() {

    }

    /**
     * Wraps an already loaded row; the accessors below keep no fields of their own and always go
     * through the inherited dynamicObject.
     */
    public DynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.NAME)
    public String getName() {
        return this.dynamicObject.getString(DynamicResourceEntityConstants.NAME);
    }

    @Override
    public void setName(String name) {
        this.dynamicObject.set(DynamicResourceEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.CONTENT)
    public ILocaleString getContent() {
        // Content is read and written as an ILocaleString rather than a plain String, matching the
        // getLocaleString accessor used here.
        return this.dynamicObject.getLocaleString(DynamicResourceEntityConstants.CONTENT);
    }

    @Override
    public void setContent(ILocaleString content) {
        this.dynamicObject.set(DynamicResourceEntityConstants.CONTENT, content);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.PROCESSDEFINEID)
    public Long getProcessDefineId() {
        // The value read with getLong goes through normalizeId before it is returned, as in
        // getProcessInstanceId and getActivityInstanceId.
        return normalizeId(this.dynamicObject.getLong(DynamicResourceEntityConstants.PROCESSDEFINEID));
    }

    @Override
    public void setProcessDefineId(Long processDefineId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.PROCESSDEFINEID, processDefineId);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return normalizeId(this.dynamicObject.getLong(DynamicResourceEntityConstants.PROCESSINSTANCEID));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.ACTIVITYID)
    public String getActivityId() {
        return this.dynamicObject.getString(DynamicResourceEntityConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.ACTIVITYID, activityId);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.ACTIVITYINSTANCEID)
    public Long getActivityInstanceId() {
        return normalizeId(this.dynamicObject.getLong(DynamicResourceEntityConstants.ACTIVITYINSTANCEID));
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.ACTIVITYINSTANCEID, activityInstanceId);
    }

    @Override
    public Object getPersistentState() {
        // A new map is built on each call and its keys reuse the constant names; name, activityId
        // and type are not part of it, so changing only those three leaves the snapshot equal to
        // an earlier one.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put(DynamicResourceEntityConstants.PROCESSDEFINEID, this.getProcessDefineId());
        persistentState.put(DynamicResourceEntityConstants.CONTENT, this.getContent());
        persistentState.put(DynamicResourceEntityConstants.PROCESSINSTANCEID, this.getProcessInstanceId());
        persistentState.put(DynamicResourceEntityConstants.ACTIVITYINSTANCEID, this.getActivityInstanceId());
        persistentState.put(DynamicResourceEntityConstants.OWNERID, this.getOwnerId());
        persistentState.put(DynamicResourceEntityConstants.TASKID, this.getTaskId());
        return persistentState;
    }

    @Override
    public String toString() {
        // For example, id 7 and name "a" give DynamicResourceEntity[id=7, name=a].
        return "DynamicResourceEntity[id=" + getId() + ", name=" + getName() + "]";
    }

    @Override
    public String getDynObjTypeName() {
        // Same object name that DynamicResourceEntityManagerImpl.getEntityName returns, so both
        // refer to one stored object type.
        return "wf_dynamicresource";
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.TYPE)
    public String getType() {
        return this.dynamicObject.getString(DynamicResourceEntityConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        this.dynamicObject.set(DynamicResourceEntityConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.OWNERID)
    public Long getOwnerId() {
        // Unlike the three id getters above, ownerId and taskId return the getLong value without a
        // normalizeId step.
        return this.dynamicObject.getLong(DynamicResourceEntityConstants.OWNERID);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.OWNERID, ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = DynamicResourceEntityConstants.TASKID)
    public Long getTaskId() {
        return this.dynamicObject.getLong(DynamicResourceEntityConstants.TASKID);
    }

    @Override
    public void setTaskId(Long taskId) {
        this.dynamicObject.set(DynamicResourceEntityConstants.TASKID, taskId);
    }

}
