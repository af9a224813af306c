/*
 * Holds one historic attachment record in a wrapped DynamicObject of type wf_hiattachment, with
 * every getter and setter reading or writing the property named in its @SimplePropertyAttribute
 * key. Name and description are ILocaleString values, the id fields are Long values read with
 * getLong, and type is a plain string. getPersistentState snapshots the id together with all eight
 * stored properties into a new map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * attachment entity for historic att
 *
 */
public class HistoricAttachmentEntityImpl extends AbstractEntity implements HistoricAttachmentEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public HistoricAttachmentEntityImpl() {}

    /**
     * Hands a record that has already been built or loaded to AbstractEntity, which holds it for
     * all accessors here.
     */
    public HistoricAttachmentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Unlike the historic activity snapshot, this map includes the entity id; it is rebuilt on
     * every call, so each caller gets its own map.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("id", getId());
        persistentState.put("userId", getUserId());
        persistentState.put("name", getName());
        persistentState.put("description", getDescription());
        persistentState.put("type", getType());
        persistentState.put("taskId", getTaskId());
        persistentState.put("processInstanceId", getProcessInstanceId());
        persistentState.put("urlId", getUrlId());
        persistentState.put("contentId", getContentId());

        return persistentState;
    }

    /**
     * Name and description are stored as given, with no WfUtils.subILocaleString step like the one
     * the activity assignee setter applies.
     */
    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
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

    /**
     * Ids are read straight from getLong, without the normalizeId step that the historic activity
     * entity applies to most of its ids.
     */
    @Override
    @SimplePropertyAttribute(name = "taskId")
    public Long getTaskId() {
        return dynamicObject.getLong("taskId");
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return dynamicObject.getLong("processInstanceId");
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "urlId")
    public Long getUrlId() {
        return dynamicObject.getLong("urlId");
    }

    @Override
    public void setUrlId(Long urlId) {
        dynamicObject.set("urlId", urlId);
    }

    @Override
    @SimplePropertyAttribute(name = "contentId")
    public Long getContentId() {
        return dynamicObject.getLong("contentId");
    }

    @Override
    public void setContentId(Long contentId) {
        dynamicObject.set("contentId", contentId);
    }

    @Override
    @SimplePropertyAttribute(name = "userId")
    public Long getUserId() {
        return dynamicObject.getLong("userId");
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiattachment";
    }
}
