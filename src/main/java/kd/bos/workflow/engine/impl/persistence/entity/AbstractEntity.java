/*
 * Base entity that keeps id, create date and modify date in a DynamicObject rather than in Java
 * fields, and tracks inserted, updated and deleted flags. The no-arg constructor builds an empty
 * DynamicObject whose type is looked up from the runtime class's simple name. The other
 * constructor wraps an existing DynamicObject instead. Name, priority and similar attributes
 * return empty values at this level.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.engine.WfUtils;

/**
 * Entity使用DynamicObject存储属性
 */
public abstract class AbstractEntity implements Entity, Serializable {

    private static final long serialVersionUID = 703107190907242346L;

    private static Log logger = LogFactory.getLog(AbstractEntity.class);

    /**
     * These flags are excluded from fastjson output and are changed only through their setters,
     * not read from the DynamicObject.
     */
    @JSONField(serialize = false)
    protected boolean inserted;
    @JSONField(serialize = false)
    protected boolean updated;
    @JSONField(serialize = false)
    protected boolean deleted;

    @JSONField(serialize = false)
    protected DynamicObject dynamicObject;

    /**
     * Wraps the given object as it is, with no check against getDynObjTypeName.
     */
    public AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * init runs inside the superclass constructor, so an overriding getDynObjTypeName executes
     * before the subclass's own fields are initialized.
     */
    public AbstractEntity() {
        init();
    }

    protected final void init() {
        try {
            String et = getDynObjTypeName();
            // On an empty type name or a failed lookup, dynamicObject stays null and any exception
            // is only logged at info level, so a DynamicObject must be set before the accessors
            // are used.
            if (WfUtils.isNotEmpty(et)) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(et);
                this.dynamicObject = new DynamicObject(type);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * Entity id
     */
    @KSMethod
    @SimplePropertyAttribute(name = "id")
    @Override
    public Long getId() {
        // Reads the stored id as a primitive long and passes it through WfUtils.normalizeId, which
        // decides the Long that is returned.
        return normalizeId(dynamicObject.getLong("id"));
    }

    @Override
    public void setId(Long id) {
        dynamicObject.set("id", id);
    }

    @TransIgnore
    public boolean isInserted() {
        return inserted;
    }

    @Override
    public void setInserted(boolean isInserted) {
        this.inserted = isInserted;
    }

    @TransIgnore
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(boolean isUpdated) {
        this.updated = isUpdated;
    }

    @TransIgnore
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }

    @Override
    public DynamicObject getDynamicObject() {
        return this.dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Object getPersistentState() {
        // Returns null here, so no snapshot of field values is produced at this level.
        return null;
    }

    /**
     * 实体对应的动态类型名
     */
    @JSONField(serialize = false)
    @Override
    public String getDynObjTypeName() {
        // Derived from the runtime class's simple name, so each subclass maps to its own dynamic
        // type through WfUtils.
        String className = this.getClass().getSimpleName();
        return WfUtils.getDynObjectTypeName(className);
    }

    /**
     * entity创建时间
     */
    @KSMethod
    @SimplePropertyAttribute(name = "createDate")
    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createDate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createDate", createDate);
    }

    /**
     * entity最后修改时间
     */
    @KSMethod
    @SimplePropertyAttribute(name = "modifyDate")
    @Override
    public Date getModifyDate() {
        return dynamicObject.getDate("modifyDate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifyDate", modifyDate);
    }

    /**
     * Name, description, category, execution, task definition and priority of an entity that has
     * none of its own: empty; entities that have them override these.
     */
    @Override
    public Object getName() {
        return null;
    }

    @Override
    public Object getDescription() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public Long getExecutionId() {
        return null;
    }

    @Override
    public String getTaskDefinitionKey() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Copies only the non-null dates into the caller's map, so a missing date leaves any existing
     * entry for that key untouched.
     */
    public void addToCreateAndModifyDate(Map<String, Object> persistentState) {
        Date createDate = getCreateDate();
        if (createDate != null) {
            persistentState.put("createDate", createDate);
        }
        Date modifyDate = getModifyDate();
        if (modifyDate != null) {
            persistentState.put("modifyDate", modifyDate);
        }
    }

    /**
     * These overloads accept string, primitive or boxed ids, and each one delegates to
     * WfUtils.normalizeId.
     */
    public Long normalizeId(String id) {
        return WfUtils.normalizeId(id);
    }

    public Long normalizeId(long id) {
        return WfUtils.normalizeId(id);
    }

    public Long normalizeId(Long id) {
        return WfUtils.normalizeId(id);
    }

}
