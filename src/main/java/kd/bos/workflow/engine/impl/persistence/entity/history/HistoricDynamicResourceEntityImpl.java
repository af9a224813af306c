/*
 * Wraps a DynamicObject of type "wf_hidynamicresource" that holds the history copy of a runtime
 * dynamic resource, and each getter and setter reads or writes one named property on it. The
 * DynamicResourceEntity constructor copies the runtime resource's fields, its id included, into
 * this object. getPersistentState reports a subset of those fields as the entity's persistent
 * state.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * @Description: 动态资源历史接口实现类
 * @see HistoricDynamicResourceEntity 动态资源历史接口
 * @see HistoricScopeInstanceEntityImpl 流程运行时历史数据实体类
 */
public class HistoricDynamicResourceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricDynamicResourceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricDynamicResourceEntityImpl() {
    }

    /**
     * Wraps an existing DynamicObject, such as a row loaded by the manager, instead of copying a
     * runtime resource.
     */
    public HistoricDynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
    
    /**
     * @Description: 构造函数-根据dynamicResource对象生成dynamicObject存储对象
     * @param dynamicResource
     *            {@link DynamicResourceEntity}动态资源接口
     */
    public HistoricDynamicResourceEntityImpl(DynamicResourceEntity dynamicResource) {
        // The runtime id is copied as is, so the history record shares its id with the runtime
        // resource it came from.
        dynamicObject.set("id", dynamicResource.getId());
        dynamicObject.set("name", dynamicResource.getName());
        dynamicObject.set("content", dynamicResource.getContent());
        dynamicObject.set("processInstanceId", dynamicResource.getProcessInstanceId());
        // The runtime getter is getProcessDefineId, but the history property is
        // processDefinitionId, which matches the column the manager selects.
        dynamicObject.set("processDefinitionId", dynamicResource.getProcessDefineId());
        dynamicObject.set("activityId", dynamicResource.getActivityId());
        dynamicObject.set("activityInstanceId", dynamicResource.getActivityInstanceId());
        dynamicObject.set("type", dynamicResource.getType());
        dynamicObject.set("ownerId", dynamicResource.getOwnerId());
        dynamicObject.set("taskId", dynamicResource.getTaskId());
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hidynamicresource";
    }

    @Override
    public void calRealDuration() {

    }

    @Override
    public Object getPersistentState() {
        // Holds name, content, process instance, process definition, owner and task; activityId,
        // activityInstanceId and type are left out, so a change to only those fields leaves this
        // map the same.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("name", getName_2());
        persistentState.put("content", getContent());
        persistentState.put("processInstanceId", getProcessInstanceId());
        persistentState.put("processDefinitionId", getProcessDefinitionId());
        persistentState.put("ownerId", getOwnerId());
        persistentState.put("taskId", getTaskId());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public String getName_2() {
        return dynamicObject.getString("name");
    }

    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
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
    @SimplePropertyAttribute(name = "activityInstanceId")
    public Long getActivityInstanceId() {
        // Only activityInstanceId goes through normalizeId; ownerId and taskId return the raw
        // getLong value.
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityInstanceId", activityInstanceId);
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
    @SimplePropertyAttribute(name = "ownerId")
    public Long getOwnerId() {
        // Returned straight from getLong, without the normalizeId step used for
        // activityInstanceId.
        return dynamicObject.getLong("ownerId");
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = "taskId")
    public Long getTaskId() {
        return dynamicObject.getLong("taskId");
    }
    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }
}
