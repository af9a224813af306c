/*
 * Records the nodes added and removed in a process scheme comparison, with a flag telling whether
 * any difference exists. The flag is set only inside the two list setters and only ever turns on.
 * Setting a list while either list is non-empty sets it to true. Setting lists empty or null later
 * leaves it true, and changing the returned lists directly never touches it.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程方案节点比较结果
 */
public class ProcessDiffResult implements Serializable{

    private static final long serialVersionUID = 285267352917557591L;

    /**
     * Both lists start empty rather than null, so isExistDiff is false until a setter is called
     * with a non-empty list.
     */
    private List<NodeInfo> addedNodes = new ArrayList<>();
    private List<NodeInfo> removedNodes = new ArrayList<>();
    private boolean existDiff;//是否存在差异

    public List<NodeInfo> getAddedNodes() {
        return addedNodes;
    }

    public void setAddedNodes(List<NodeInfo> addedNodes) {
        this.addedNodes = addedNodes;
        // The check covers both lists. For example, setRemovedNodes([a]) and then
        // setAddedNodes([]) still leaves existDiff true.
        if((getAddedNodes() != null && !getAddedNodes().isEmpty())
            || (getRemovedNodes() != null && !getRemovedNodes().isEmpty())){
            setExistDiff(true);
        }
    }

    public List<NodeInfo> getRemovedNodes() {
        return removedNodes;
    }

    public void setRemovedNodes(List<NodeInfo> removedNodes) {
        this.removedNodes = removedNodes;
        if((getAddedNodes() != null && !getAddedNodes().isEmpty())
            || (getRemovedNodes() != null && !getRemovedNodes().isEmpty())){
            setExistDiff(true);
        }
    }

    public boolean isExistDiff() {
        return existDiff;
    }

    private void setExistDiff(boolean existDiff) {
        this.existDiff = existDiff;
    }
}
