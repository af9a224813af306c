/*
 * Backs the bill dynamic-info entity with an inherited dynamicObject of type wf_billdyninfomodel,
 * and each accessor maps to one property name. Id getters pass their value through normalizeId.
 * getPersistentState builds a sparse snapshot that holds the id, the properties that are set, and
 * the create and modify dates. The class is Serializable with a fixed serialVersionUID.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillDynInfoEntityImpl extends AbstractEntity implements BillDynInfoEntity, Serializable {

    /**
     * Kept fixed so that Java serialization does not compute a version that could differ from the
     * one stored in earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;
    
    public BillDynInfoEntityImpl() {
    }

    /**
     * Wraps an existing record, so all accessors then read and write that object directly.
     */
    public BillDynInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long procdefid) {
        dynamicObject.set("processDefinitionId", procdefid);
    }

    @Override
    @SimplePropertyAttribute(name = "activityId")
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    /**
     * The argument, named taskdefid here, is stored under activityId, which is the key the manager
     * filters on.
     */
    @Override
    public void setActivityId(String taskdefid) {
        dynamicObject.set("activityId", taskdefid);
    }

    @Override
    @SimplePropertyAttribute(name = "formkey")
    public String getFormkey() {
        return dynamicObject.getString("formkey");
    }

    @Override
    public void setFormkey(String formkey) {
        dynamicObject.set("formkey", formkey);
    }

    @Override
    @SimplePropertyAttribute(name = "mobileFormkey")
    public String getMobileFormkey() {
        return dynamicObject.getString("mobileFormkey");
    }

    @Override
    public void setMobileFormkey(String mobileFormkey) {
        dynamicObject.set("mobileFormkey", mobileFormkey);
    }
    
    @Override
    @SimplePropertyAttribute(name = "subject")
    public String getSubject() {
        return dynamicObject.getString("subject");
    }

    @Override
    public void setSubject(String subject) {
        dynamicObject.set("subject", subject);
    }
    
    @Override
    @SimplePropertyAttribute(name = "operationWhenSave")
    public String getOperationWhenSave() {
        return dynamicObject.getString("operationWhenSave");
    }

    @Override
    public void setOperationWhenSave(String operationWhenSave) {
        dynamicObject.set("operationWhenSave", operationWhenSave);
    }

    @Override
    @SimplePropertyAttribute(name = "operationWhenSave")
    public boolean isFieldModified() {
        // Returns a primitive, so callers get no null case from this getter.
        return dynamicObject.getBoolean("fieldModified");
    }

    @Override
    public void setFieldModified(boolean fieldModified) {
        dynamicObject.set("fieldModified", fieldModified);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorId")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorId"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorId", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierId")
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        // The id is always recorded, even when it is null. The other properties are added only
        // when they are set: for example, a record with only formkey set yields id, formkey and
        // the date entries.
        persistentState.put("id", this.getId());
        if (getProcessDefinitionId() != null) {
            persistentState.put("processDefinitionId", getProcessDefinitionId());
        }
        if (getActivityId() != null) {
            persistentState.put("activityId", getActivityId());
        }
        if (getFormkey() != null) {
            persistentState.put("formkey", getFormkey());
        }
        if (getMobileFormkey() != null) {
            persistentState.put("mobileFormkey", getMobileFormkey());
        }
        if (getSubject() != null) {
            persistentState.put("subject", getSubject());
        }
        if (getOperationWhenSave() != null) {
            persistentState.put("operationWhenSave", getOperationWhenSave());
        }
        // The flag appears only when it is true, so a false flag and an unset one produce the same
        // state.
        if (isFieldModified()) {
            persistentState.put("fieldModified", isFieldModified());
        }
        if (getCreatorId() != null) {
            persistentState.put("creatorId", getCreatorId());
        }
        if (getModifierId() != null) {
            persistentState.put("modifierId", getModifierId());
        }
        // The inherited helper adds the create and modify dates, which match the createDate and
        // modifyDate columns the manager selects.
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

	@Override
	public String getDynObjTypeName() {
        return "wf_billdyninfomodel";
    }
}
