/*
 * Implements the category entity as a view over the DynamicObject inherited from AbstractEntity.
 * Every getter and setter reads or writes one property under a key from
 * ProcTemplateCategoryEntityConstants, so the entity keeps no state beside that object.
 * ProcTemplateCategoryEntityManagerImpl fills new instances through these setters.
 * getPersistentState turns a subset of the properties into a map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcTemplateCategoryEntityImpl extends AbstractEntity implements ProcTemplateCategoryEntity {

    public ProcTemplateCategoryEntityImpl() {

    }

    /**
     * Wraps an already loaded record, and the accessors then act on that object directly.
     */
    public ProcTemplateCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.NAME)
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(ProcTemplateCategoryEntityConstants.NAME);
    }

    /**
     * Reads the same name property as getName, but with getString instead of getLocaleString, so
     * callers get a String rather than an ILocaleString.
     */
    @Override
    public String getCategoryName() {
        return dynamicObject.getString(ProcTemplateCategoryEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(ProcTemplateCategoryEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.NUMBER)
    public String getNumber() {
        return dynamicObject.getString(ProcTemplateCategoryEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(ProcTemplateCategoryEntityConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.PARENT)
    public Long getParentId() {
        // The parent property can hold a DynamicObject or a plain value. setParentId stores a
        // Long, which comes back through the cast, while a DynamicObject yields its id field. A
        // null property fails the instanceof check and the cast returns null. Any other non-Long
        // value raises ClassCastException.
        Object parent = dynamicObject.get(ProcTemplateCategoryEntityConstants.PARENT);
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        } else {
            return (Long) parent;
        }
    }

    @Override
    public void setParentId(Long parentId) {
        // Stores the bare Long, so a later getParentId takes the cast branch.
        dynamicObject.set(ProcTemplateCategoryEntityConstants.PARENT, parentId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.CREATORID)
    public Long getCreatorId() {
        return dynamicObject.getLong(ProcTemplateCategoryEntityConstants.CREATORID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(ProcTemplateCategoryEntityConstants.CREATORID, creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.MODIFIERID)
    public Long getModifierId() {
        return dynamicObject.getLong(ProcTemplateCategoryEntityConstants.MODIFIERID);
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(ProcTemplateCategoryEntityConstants.MODIFIERID, modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(ProcTemplateCategoryEntityConstants.PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) { dynamicObject.set(ProcTemplateCategoryEntityConstants.PROCESSTYPE, processType); }

    @Override
    @SimplePropertyAttribute(name = ProcTemplateCategoryEntityConstants.APPLICATIONID)
    public String getApplicationId() { return dynamicObject.getString(ProcTemplateCategoryEntityConstants.APPLICATIONID); }

    @Override
    public void setApplicationId(String applicationId) { dynamicObject.set(ProcTemplateCategoryEntityConstants.APPLICATIONID, applicationId); }

    @Override
    public Object getPersistentState() {
        // Only name, number, parent, process type and application id go in. Creator and modifier
        // ids are left out, so changing only those leaves this map unchanged. Parent goes in as
        // the id from getParentId, never as an object.
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put(ProcTemplateCategoryEntityConstants.NAME, getName());
        persistentState.put(ProcTemplateCategoryEntityConstants.NUMBER, getNumber());
        persistentState.put(ProcTemplateCategoryEntityConstants.PARENT, getParentId());
        persistentState.put(ProcTemplateCategoryEntityConstants.PROCESSTYPE, getProcessType());
        persistentState.put(ProcTemplateCategoryEntityConstants.APPLICATIONID, getApplicationId());
        return persistentState;
    }
}
