/*
 * Implements ProcessDefinitionInfoEntity over AbstractEntity's DynamicObject, with each accessor
 * reading or writing one camel-case property, and builds its persistent state from the same five
 * properties.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 流程定义扩展信息表
 * 
 */
public class ProcessDefinitionInfoEntityImpl extends AbstractEntity implements ProcessDefinitionInfoEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public ProcessDefinitionInfoEntityImpl() {

    }

    /**
     * The accessors below work on the DynamicObject handed to AbstractEntity here.
     */
    public ProcessDefinitionInfoEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Unlike ProcessDefinitionEntityImpl, every key is put even when its value is null, and
        // the entity's own id is not included; HashMap accepts the null values. For example, a
        // record with only actId "a1" set still yields five keys, with infoJsonId, operation and
        // entityNumber mapped to null.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("processDefinitionId", getProcessDefinitionId());
        persistentState.put("infoJsonId", getInfoJsonId());
        persistentState.put("operation", getOperation());
        persistentState.put("actId", getActId());
        persistentState.put("entityNumber", getEntityNumber());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        // The id is read as a Long and passed through normalizeId, as the id getters of
        // ProcessDefinitionEntityImpl do.
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "infoJsonId")
    public String getInfoJsonId() {
        return dynamicObject.getString("infoJsonId");
    }

    @Override
    public void setInfoJsonId(String infoJsonId) {
        dynamicObject.set("infoJsonId", infoJsonId);
    }

    @Override
    @SimplePropertyAttribute(name = "operation")
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    @SimplePropertyAttribute(name = "actId")
    public String getActId() {
        return dynamicObject.getString("actId");
    }

    @Override
    public void setActId(String actId) {
        dynamicObject.set("actId", actId);
    }

    @Override
    @SimplePropertyAttribute(name = "entityNumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

}
