/*
 * Process category record whose fields are all read from and written to a backing DynamicObject
 * held by the base class. getPersistentState turns the current values into a map of column names
 * to values for storage. Parent, creator and modifier ids pass through normalizeId when read.
 * getDynObjTypeName gives the data type name the record maps to.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity, Serializable {

    private static final long serialVersionUID = 7616991397092057049L;

    /**
     * Shared by the annotation, the getter, the setter and the persistent state key, so all four
     * use the same column name.
     */
    public static final String PROCESSTYPE = "processtype";

    public ProcessCategoryEntityImpl(){

    }

    public ProcessCategoryEntityImpl(DynamicObject dynamicObject){
        super(dynamicObject);
    }

    /**
     * The id is always put, even when null. Every other column is added only when its value is
     * non-null, so unset fields are left out of the map instead of being written as null. Create
     * and modify dates are added last by the base class helper.
     */
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>();

        Long id = this.getId();
        persistentState.put("id", id);

        String number = getNumber();
        if (number != null) {
            persistentState.put("number", number);
        }

        Boolean isLeaf = isLeaf();
        if (isLeaf != null) {
            persistentState.put("isleaf", isLeaf);
        }

        Long parentId = getParentId();
        if (parentId != null) {
            persistentState.put("parentid", parentId);
        }

        // Uses the plain string form of the name, so the locale variants of the name are not in
        // this map.
        String name = getName();
        if (name != null) {
            persistentState.put("name", name);
        }

        String description = getDescription();
        if (description != null) {
            persistentState.put("description", description);
        }

        String applicationId = getApplicationId();
        if (applicationId != null) {
            persistentState.put("applicationid", applicationId);
        }

        String processType = getProcessType();
        if (processType != null) {
            persistentState.put("processtype", processType);
        }

        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @SimplePropertyAttribute(name = "isleaf")
    public Boolean isLeaf() {
        return dynamicObject.getBoolean("isleaf");
    }

    public void setLeaf(Boolean isLeaf) {
        dynamicObject.set("isleaf", isLeaf);
    }

    @SimplePropertyAttribute(name = "parentid")
    public Long getParentId() {
        // Parent, creator and modifier ids are read as Long and passed through normalizeId before
        // being returned.
        return this.normalizeId(dynamicObject.getLong("parentid"));
    }

    public void setParentId(Long parentId) {
        dynamicObject.set("parentid", parentId);
    }

    @SimplePropertyAttribute(name = "name")
    public String getName() {
        return dynamicObject.getString("name");
    }

    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    /**
     * Reads the same "name" property as getName but keeps all locales instead of one string.
     */
    public ILocaleString getILocaleStringName() {
        return dynamicObject.getLocaleString("name");
    }

    /**
     * Writing here also changes what getName returns, because both use the "name" property.
     */
    public void setILocaleStringName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @SimplePropertyAttribute(name = "description")
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @SimplePropertyAttribute(name = "applicationid")
    public String getApplicationId() {
        return dynamicObject.getString("applicationid");
    }

    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return this.normalizeId(dynamicObject.getLong("creatorid"));
    }

    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
        return this.normalizeId(dynamicObject.getLong("modifierid"));
    }

    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @SimplePropertyAttribute(name = PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(PROCESSTYPE);
    }

    public void setProcessType(String processType) {
        dynamicObject.set(PROCESSTYPE, processType);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processcagetory";
    }
}
