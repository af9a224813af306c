/*
 * Holds the outcome of a skip decision for a node: the skip flag, a reason, a first-node flag, and
 * the execution type to record, which starts as "skip".
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * 功能描述：因跳过节点而需要额外处理的一些信息
 */
public class SkipInfo {
    // 如果为true，表示要跳过这个节点
    private boolean skip;
    // 跳过该节点的原因
    private String skipReason;

    private boolean firstNode;

    private String executionType = "skip";

    /**
     * This constructor sets the reason to an empty string instead of leaving it null.
     */
    public SkipInfo(boolean skip) {
        this.skip = skip;
        this.skipReason = "";
    }

    public SkipInfo(boolean skip, String skipReason) {
        this.skip = skip;
        this.skipReason = skipReason;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }

    public void setFirstNode(boolean firstNode) {
        this.firstNode = firstNode;
    }

    public boolean isFirstNode() {
        return firstNode;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getExecutionType() {
        return executionType;
    }
}
