/*
 * A node in a directed graph keyed by string id, holding its successors in a list. addNextNode
 * ignores a node whose id is already among the successors, so no id appears twice there.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.List;

class Node {
	private String id;
	private List<Node> nextNodes = new ArrayList<>(16);

	Node(String nodeId) {
		this.id = nodeId;
	}

	public List<Node> getNextNodes() {
		return this.nextNodes;
	}

	public String getId() {
		return this.id;
	}

	public void addNextNode(Node node) {
		for (Node n : nextNodes) {
			if (n.id.equals(node.id)) {
				return;
			}
		}
		nextNodes.add(node);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Node [id=");
		sb.append(id);
		sb.append(", nextNodes=");
		sb.append(nextNodes);
		sb.append(']');
		return sb.toString();
	}

}
