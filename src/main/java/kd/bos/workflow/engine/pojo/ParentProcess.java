/*
 * Holds four values read from a process variables map: the current activity instance id, the
 * parent process definition id, the super execution id and the root process instance id. build
 * fills them by key, and the rest of the class is plain accessors.
 */
package kd.bos.workflow.engine.pojo;

import java.util.Map;

public class ParentProcess {

    private String currentActInstId;

    private Long parentProcDefId;

    private Long superExecutionId;

    private Long rootProcessInstanceId;

    public static ParentProcess build(Map<String, Object> variables) {
        ParentProcess parentProcess = new ParentProcess();
        // The casts run in this order, and a missing key just leaves that field null. Any failure,
        // such as a key holding an Integer instead of a Long or a null map, is swallowed. Fields
        // set before the failure keep their values and the later ones stay null. For example, if
        // currentActInstId holds a Long, parentProcDefId is set and the other three stay null.
        try {
            parentProcess.setParentProcDefId((Long) variables.get("parentProcDefId"));
            parentProcess.setCurrentActInstId((String) variables.get("currentActInstId"));
            parentProcess.setRootProcessInstanceId((Long) variables.get("rootProcessInstanceId"));
            parentProcess.setSuperExecutionId((Long) variables.get("superExecutionId"));
        } catch (Throwable ignore) {
        }
        return parentProcess;
    }

    public String getCurrentActInstId() {
        return currentActInstId;
    }

    public void setCurrentActInstId(String currentActInstId) {
        this.currentActInstId = currentActInstId;
    }

    public Long getParentProcDefId() {
        return parentProcDefId;
    }

    public void setParentProcDefId(Long parentProcDefId) {
        this.parentProcDefId = parentProcDefId;
    }

    public Long getSuperExecutionId() {
        return superExecutionId;
    }

    public void setSuperExecutionId(Long superExecutionId) {
        this.superExecutionId = superExecutionId;
    }

    public Long getRootProcessInstanceId() {
        return rootProcessInstanceId;
    }

    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        this.rootProcessInstanceId = rootProcessInstanceId;
    }

    @Override
    public String toString() {
        return "ParentProcess{" +
                "currentActInstId='" + currentActInstId + '\'' +
                ", parentProcDefId=" + parentProcDefId +
                ", superExecutionId=" + superExecutionId +
                ", rootProcessInstanceId=" + rootProcessInstanceId +
                '}';
    }
}
