/*
 * Mutable holder for one step of a process path: a node and its activity instance, the source and
 * target flow ids with their activity ids, a user id, an execution id and a join flag. It has no
 * behaviour beyond getters and setters. The no-argument constructor leaves every field null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class PathJson {

    private String nodeId;
    private Long actInstId;
    private String sourceFlowId;
    private Long sourceFlowActId;
    private String targetFlowId;
    /**
     * Spelt with a lower-case f, and its accessors are getTargetflowActId and setTargetflowActId,
     * so bean-style tools see the property as targetflowActId.
     */
    private Long targetflowActId;
    private Long hiUserId;
    private Long executionId;
    private String joinFlag;

    /**
     * Arguments follow field order; targetflowActId, hiUserId and executionId are consecutive Long
     * parameters, so swapping any two still compiles and stores the wrong ids.
     */
    public PathJson(String nodeId, Long actInstId, String sourceFlowId, Long sourceFlowActId, String targetFlowId,
                    Long targetflowActId, Long hiUserId, Long executionId, String joinFlag) {
        this.nodeId = nodeId;
        this.actInstId = actInstId;
        this.sourceFlowId = sourceFlowId;
        this.sourceFlowActId = sourceFlowActId;
        this.targetFlowId = targetFlowId;
        this.targetflowActId = targetflowActId;
        this.hiUserId = hiUserId;
        this.executionId = executionId;
        this.joinFlag = joinFlag;
    }

    public PathJson() {
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getActInstId() {
        return actInstId;
    }

    public void setActInstId(Long actInstId) {
        this.actInstId = actInstId;
    }

    public String getSourceFlowId() {
        return sourceFlowId;
    }

    public void setSourceFlowId(String sourceFlowId) {
        this.sourceFlowId = sourceFlowId;
    }

    public Long getSourceFlowActId() {
        return sourceFlowActId;
    }

    public void setSourceFlowActId(Long sourceFlowActId) {
        this.sourceFlowActId = sourceFlowActId;
    }

    public String getTargetFlowId() {
        return targetFlowId;
    }

    public void setTargetFlowId(String targetFlowId) {
        this.targetFlowId = targetFlowId;
    }

    public Long getTargetflowActId() {
        return targetflowActId;
    }

    public void setTargetflowActId(Long targetflowActId) {
        this.targetflowActId = targetflowActId;
    }

    public Long getHiUserId() {
        return hiUserId;
    }

    public void setHiUserId(Long hiUserId) {
        this.hiUserId = hiUserId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getJoinFlag() {
        return joinFlag;
    }

    public void setJoinFlag(String joinFlag) {
        this.joinFlag = joinFlag;
    }

}
