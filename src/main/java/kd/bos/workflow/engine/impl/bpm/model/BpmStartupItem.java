/*
 * A serializable bean that holds one start-up entry (a process config, its condition and the
 * entity, batch, event and operation it concerns) as plain fields with getters and setters, and no
 * validation or logic.
 */
package kd.bos.workflow.engine.impl.bpm.model;

import java.io.Serializable;

public class BpmStartupItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = -572544872241653278L;
    private Long processConfigId;
    private Long conditionId;
    private Long procDefId;
    private String entityName;
    private String entityNumber;
    private String condShowText;
    private String condition;
    private String operation;
    private String operationValue;
    /**
     * Primitive, so it reads false unless a constructor or setter sets it; it is never null,
     * unlike the Long and String fields.
     */
    private boolean allowStart;
    // 批处理标识
    private String batchNumber;
    /**
     * Set independently of batchNumber; nothing here keeps the two consistent.
     */
    private String batchNumName;

    private String eventNumber;
    private String eventName;

    /**
     * Free-form String; the setter stores any value, null included, without checking it.
     */
    private String startType;

    /**
     * Neither constructor sets this, so it stays false until setCondRuleDeleted(true) is called.
     */
    private boolean condRuleDeleted;

    /**
     * Leaves every Long and String field null and both booleans false.
     */
    public BpmStartupItem() {
    }

    /**
     * Fills only these six fields; procDefId, condition, operation, operationValue, batch, event
     * and startType stay null and condRuleDeleted stays false, so callers must use setters for
     * those.
     */
    public BpmStartupItem(Long processConfigId, Long conditionId, String entityName, String entityNumber, String condShowText,
                          boolean allowStart) {
        this.processConfigId = processConfigId;
        this.conditionId = conditionId;
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.condShowText = condShowText;
        this.allowStart = allowStart;
    }

    public Long getProcessConfigId() {
        return processConfigId;
    }

    /**
     * Setters store the given value as is, with no null or range checks; any id value is accepted.
     */
    public void setProcessConfigId(Long processConfigId) {
        this.processConfigId = processConfigId;
    }

    public Long getConditionId() {
        return conditionId;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }


    public String getEntityName() {
        return entityName;
    }


    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }


    public String getEntityNumber() {
        return entityNumber;
    }


    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCondShowText() {
        return condShowText;
    }

    public void setCondShowText(String condShowText) {
        this.condShowText = condShowText;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public boolean isAllowStart() {
        return allowStart;
    }

    public void setAllowStart(boolean allowStart) {
        this.allowStart = allowStart;
    }

    public boolean isCondRuleDeleted() {
        return condRuleDeleted;
    }

    public void setCondRuleDeleted(boolean condRuleDeleted) {
        this.condRuleDeleted = condRuleDeleted;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getBatchNumName() {
        return batchNumName;
    }

    public void setBatchNumName(String batchNumName) {
        this.batchNumName = batchNumName;
    }

    public String getEventNumber() {
        return eventNumber;
    }


    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }


    public String getEventName() {
        return eventName;
    }


    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getStartType() {
        return startType;
    }


    public void setStartType(String startType) {
        this.startType = startType;
    }

    /**
     * operation and operationValue have separate setters, so one can be set without the other.
     */
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getOperationValue() { return operationValue; }
    public void setOperationValue(String operationValue) { this.operationValue = operationValue; }

    @Override
    public String toString() {
        // Only four fields are printed; %s renders null ids as "null", e.g. ids 5 and null with
        // allowStart true give "ProcessConfigId: 5, ConditionId: null, allowStart: true,
        // condRuleDeleted: false".
        return String.format("ProcessConfigId: %s, ConditionId: %s, allowStart: %s, condRuleDeleted: %s", this.processConfigId, this.conditionId, this.allowStart, this.condRuleDeleted);
    }

}
