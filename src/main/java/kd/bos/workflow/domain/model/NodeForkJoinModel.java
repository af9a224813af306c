/*
 * Plain data holder for one node's place in a fork and join structure. It keeps a node id, a
 * fork-structure string, the latest fork and join node ids, and fork and join flags, each with a
 * paired node id. It has only getters and setters, with no logic.
 */
package kd.bos.workflow.domain.model;

public class NodeForkJoinModel {

    private String nodeId;

    private String forkStructure;

    private String latestForkNode;

    private String latestJoinNode;

    /**
     * Flags and pair ids are set separately, and no setter checks one against another; isForkNode
     * and isJoinNode simply return the stored flags.
     */
    private boolean forkNode;

    private String pairJoinNodeId;

    private boolean joinNode;

    private String pairForkNodeId;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getForkStructure() {
        return forkStructure;
    }

    public void setForkStructure(String forkStructure) {
        this.forkStructure = forkStructure;
    }

    public String getLatestForkNode() {
        return latestForkNode;
    }

    public void setLatestForkNode(String latestForkNode) {
        this.latestForkNode = latestForkNode;
    }

    public String getLatestJoinNode() {
        return latestJoinNode;
    }

    public void setLatestJoinNode(String latestJoinNode) {
        this.latestJoinNode = latestJoinNode;
    }

    public boolean isForkNode() {
        return forkNode;
    }

    public void setForkNode(boolean isForkNode) {
        forkNode = isForkNode;
    }

    public boolean isJoinNode() {
        return joinNode;
    }

    public void setJoinNode(boolean isJoinNode) {
        joinNode = isJoinNode;
    }

    public String getPairJoinNodeId() {
        return pairJoinNodeId;
    }

    public void setPairJoinNodeId(String pairJoinNodeId) {
        this.pairJoinNodeId = pairJoinNodeId;
    }

    public String getPairForkNodeId() {
        return pairForkNodeId;
    }

    public void setPairForkNodeId(String pairForkNodeId) {
        this.pairForkNodeId = pairForkNodeId;
    }
}
