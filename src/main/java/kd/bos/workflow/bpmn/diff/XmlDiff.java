/*
 * Implements IDiff for dom4j XML nodes, but getPatch and applyPatch both ignore their arguments
 * and return null.
 */
package kd.bos.workflow.bpmn.diff;

import kd.bos.workflow.bpmn.diff.patch.IPatch;

import org.dom4j.Node;

/**
 * Description: xml节点差量计算，合并实现类. <br>
 */
public class XmlDiff implements IDiff<Node> {

    @Override
    public IPatch<Node> getPatch(Node source, Node target) {
        return null;
    }

    @Override
    public Node applyPatch(Node source, Node patch) {
        return null;
    }
}
