/*
 * Serializable holder of the process definition, instance, execution, task and element ids, the
 * bill concerned and the timing details of one message or to-do. It is passed to the message
 * channels' to-do, message and process instance callbacks.
 */
package kd.bos.workflow.engine.msg.ctx;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;


/**
 * The process, task and bill a message or to-do belongs to, handed to the message channels.
 */
public class MessageContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All the ids are boxed Longs that stay null until set, so readers must allow for null.
     */
    private Long processDefinitionId;
    private Long processInstanceId;
    private Long executionId;
    private Long taskId;
    private String elementId;
    private String businessKey;
    private String entityNumber;
    private String entityName;
    private String billNo;
    private Long startUserId;
    /**
     * Stored and returned as the same Date instance, so changing it from outside changes the
     * context.
     */
    private Date createDate;
    private String timingEvent;
    /**
     * Primitive, so false unless set.
     */
    private boolean immediatelyRetry;
    /**
     * Starts as an empty HashMap, so getParams returns a usable map until setParams replaces it,
     * possibly with null; values put in must be Serializable or serializing the context throws
     * NotSerializableException.
     */
    private Map<String, Object> params = new HashMap<>();

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(Long startUserId) {
        this.startUserId = startUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getTimingEvent() {
        return timingEvent;
    }

    public void setTimingEvent(String timingEvent) {
        this.timingEvent = timingEvent;
    }

    public boolean isImmediatelyRetry() {
        return immediatelyRetry;
    }

    public void setImmediatelyRetry(boolean immediatelyRetry) {
        this.immediatelyRetry = immediatelyRetry;
    }

    public Map<String, Object> getParams() {
        // Returns the live map, so entries a caller puts go straight into this context.
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Keeps the caller's map itself rather than copying its entries, so later changes by the
        // caller show up here.
        this.params = params;
    }
}
