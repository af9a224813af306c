/*
 * Stores one source record as named properties of a wrapped DynamicObject of type
 * wf_trddatasourcerecord. Each getter and setter maps to a single property name.
 * getPersistentState and toString both read through those getters, so they show the stored values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricTrdDataSourceRecordEntityImpl extends AbstractEntity implements HistoricTrdDataSourceRecordEntity {

    private static final long serialVersionUID = 1L;

    public HistoricTrdDataSourceRecordEntityImpl() {

    }

    public HistoricTrdDataSourceRecordEntityImpl(DynamicObject data) {
        super(data);
    }

    @Override
    public Object getPersistentState() {
        // All five mutable fields go into the state map. The entity-number key is lowercase like
        // its property name, while the other keys are camelCase.
        Map<String, Object> persistentState = new HashMap<String, Object>(16);
        persistentState.put("entitynumber", getEntityNumber());
        persistentState.put("businessKey", getBusinesskey());
        persistentState.put("processInstanceId", getProcessInstanceId());
        persistentState.put("sourceType", getSourceType());
        persistentState.put("sourceDetailsJson", getSourceDetailsJson());
        return persistentState;
    }

    /**
     * Returns the same form name that HistoricTrdDataSourceRecordEntityManagerImpl gives from
     * getEntityName.
     */
    public String getDynObjTypeName() {
        return "wf_trddatasourcerecord";
    }

    public @SimplePropertyAttribute(name = "entitynumber")
    String getEntityNumber() {
        return this.dynamicObject.getString("entitynumber");
    }

    public void setEntityNumber(String entityNumber) {
        this.dynamicObject.set("entitynumber", entityNumber);
    }

    public @SimplePropertyAttribute(name = "businessKey")
    String getBusinesskey() {
        return this.dynamicObject.getString("businessKey");
    }

    public void setBusinesskey(String businesskey) {
        this.dynamicObject.set("businessKey", businesskey);
    }

    public @SimplePropertyAttribute(name = "processInstanceId")
    Long getProcessInstanceId() {
        return normalizeId(this.dynamicObject.getLong("processInstanceId"));
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.dynamicObject.set("processInstanceId", processInstanceId);
    }

    public @SimplePropertyAttribute(name = "sourceType")
    String getSourceType() {
        return this.dynamicObject.getString("sourceType");
    }

    public void setSourceType(String sourceType) {
        this.dynamicObject.set("sourceType", sourceType);
    }

    public @SimplePropertyAttribute(name = "sourceDetailsJson")
    String getSourceDetailsJson() {
        return this.dynamicObject.getString("sourceDetailsJson");
    }

    public void setSourceDetailsJson(String sourceDetailsJson) {
        this.dynamicObject.set("sourceDetailsJson", sourceDetailsJson);
    }

    public @Override
    String toString() {
        // Produces text such as
        // entityNumber:[E],businessKey:[K],processInstanceId:[1],sourceType:[T],sourceDetailsJson:[{}].
        // A null field prints as null inside its brackets.
        StringBuilder sb = new StringBuilder();
        sb.append("entityNumber:[").append(getEntityNumber()).append("],")
          .append("businessKey:[").append(getBusinesskey()).append("],")
          .append("processInstanceId:[").append(getProcessInstanceId()).append("],")
          .append("sourceType:[").append(getSourceType()).append("],")
          .append("sourceDetailsJson:[").append(getSourceDetailsJson()).append(']');
        return sb.toString();
    }

}
