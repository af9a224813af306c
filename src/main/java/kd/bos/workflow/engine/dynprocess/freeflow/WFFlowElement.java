package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An element of a free-flow model, the form a flow is built from (from a JSON description or a
 * plug-in) and that the engine turns into process nodes: its id, number, type, extra properties and
 * the nodes that follow it.
 */
public class WFFlowElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private String type;
	/**
	 * Stays null until set, unlike nextNodes.
	 */
	private Map<String, Object> extProps;
	/**
	 * Starts empty so addNextNode works without setup. After setNextNodes(null), both addNextNode
	 * overloads throw NullPointerException.
	 */
	private List<WFFlowNode> nextNodes = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getExtProps() {
		return extProps;
	}

	public void setExtProps(Map<String, Object> extProps) {
		this.extProps = extProps;
	}

	public List<WFFlowNode> getNextNodes() {
		return nextNodes;
	}

	public void setNextNodes(List<WFFlowNode> nextNodes) {
		this.nextNodes = nextNodes;
	}

	/**
	 * Lets node follow this element directly.
	 */
	public void addNextNode(WFFlowNode node) {
		// Nothing checks for duplicates, so a node added twice is listed twice.
		nextNodes.add(node);
	}

	/**
	 * Lets node follow this element through flow; the flow is recorded among the node's incomings
	 * under the node's id, with this element as its source.
	 */
	public void addNextNode(WFFlowNode node, WFSequenceFlow flow) {
		// Any source and target the flow already had are overwritten. The ids are read now, so a
		// later id change leaves them stale.
		flow.setSourceRef(getId());
		flow.setTargetRef(node.getId());
		// The key is the target node's own id, not the flow's, so a second flow into the same node
		// replaces the first in incomings.
		node.getIncomings().put(node.getId(), flow);
		// The node is appended even if the flow was already recorded, so repeated calls list it
		// again.
		nextNodes.add(node);
	}

}
