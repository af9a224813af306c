/*
 * Carries one bill's process state for display: a state code and its name, plus either the node
 * and participant names or the process instance id, depending on which constructor builds it.
 * Setters let callers fill in the other fields afterwards.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * The process state of a bill: state and its name, and either the node and its participants or the process instance.
 */
public class BizProcessStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Node form: processInstanceId stays null here.
     */
    public BizProcessStatus(String status, String statusName, String participantName, String nodeName) {
        this.status = status;
        this.statusName = statusName;
        this.participantName = participantName;
        this.nodeName = nodeName;
    }

    /**
     * Instance form: participantName and nodeName stay null, so readers must check which form they
     * were given.
     */
    public BizProcessStatus(String status, String statusName, Long processInstanceId) {
        this.status = status;
        this.statusName = statusName;
        this.processInstanceId = processInstanceId;
    }

    private String status;
    private String statusName;
    /**
     * A name as text, not a user id.
     */
    private String participantName;
    private String nodeName;
    /**
     * Boxed Long, so null when built through the node constructor.
     */
    private Long processInstanceId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
