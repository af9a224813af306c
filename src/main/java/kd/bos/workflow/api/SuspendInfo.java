/*
 * Holds the details of one process suspension as a serializable bean: seven fields, each with a
 * getter that returns what its setter last stored. There is only the default constructor, so every
 * field starts null until set.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * Why and where a process instance was suspended: process, node, bill, user and error message.
 */
public class SuspendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed Long, so an unset id reads as null rather than zero; callers that unbox
     * them must check for null first.
     */
    private Long processDefinitionId;
    private Long processInstanceId;
    private String elementId;
    private String businessKey;
    private String entityNumber;
    private Long userId;
    /**
     * Free text, stored as given without any check or trimming.
     */
    private String errMsg;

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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
