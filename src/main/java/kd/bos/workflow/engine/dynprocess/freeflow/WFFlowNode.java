/*
 * Extends WFFlowElement with the node-level data of a free-flow graph.
 * WFFlowElement.addNextNode(node, flow) writes into this node's incomings, so the two classes
 * share that map. WFUserTask, WFAutoTask and WFCallActivity build on this class with type-specific
 * fields.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A node of a free-flow model: its name, the flows that lead into it, and how it splits and joins.
 */
public class WFFlowNode extends WFFlowElement {

	private LocaleString name;
	/**
	 * Starts empty, and LinkedHashMap keeps insertion order, so incoming flows come back in the
	 * order they were added. addNextNode keys each flow by this node's own id, so a second flow
	 * added that way replaces the first. setIncomings replaces the whole map.
	 */
	private Map<String, WFSequenceFlow> incomings = new LinkedHashMap<>();
	/**
	 * Both flags are primitive and false unless set.
	 */
	private boolean fork;
	private boolean join;
	private String inSet;
	private String outSet;
	private Map<String, WFExtendAttributeGroup> extAttrGroup;

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public Map<String, WFSequenceFlow> getIncomings() {
		return incomings;
	}

	public void setIncomings(Map<String, WFSequenceFlow> incomings) {
		this.incomings = incomings;
	}

	public boolean isFork() {
		return fork;
	}

	public void setFork(boolean fork) {
		this.fork = fork;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}

	public String getInSet() {
		return inSet;
	}

	public void setInSet(String inSet) {
		this.inSet = inSet;
	}

	public String getOutSet() {
		return outSet;
	}

	public void setOutSet(String outSet) {
		this.outSet = outSet;
	}

	public Map<String, WFExtendAttributeGroup> getExtAttrGroup() {
		return extAttrGroup;
	}

	public void setExtAttrGroup(Map<String, WFExtendAttributeGroup> extAttrGroup) {
		this.extAttrGroup = extAttrGroup;
	}

}
