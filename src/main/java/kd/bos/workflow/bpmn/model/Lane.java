/*
 * Records one lane of a pool: its name, type and style, the pool it belongs to, the flow
 * references drawn in it, the pool-level flows starting in it, and a back reference to its
 * process. clone builds a new Lane through setValues, which gives the copy its own lists of
 * references but the same process object.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * 泳道：所属池（poolRef）及泳道内的流程元素（flowReferences）
 */
public class Lane extends BaseElement {

	protected String name;
	protected String type;
	protected String style;
	protected String poolRef;
	protected List<String> flowReferences = new java.util.ArrayList<String>();
	/**
	 * Flows drawn at pool level whose source lies in this lane.
	 */
	protected List<String> beloneToPoolFlows = new java.util.ArrayList<String>();
	/**
	 * Kept out of JSON because the process lists its lanes, so writing this back reference would
	 * recurse from lane to process and back again.
	 */
	@com.fasterxml.jackson.annotation.JsonIgnore
	protected Process parentProcess;

	public List<String> getBeloneToPoolFlows() {
		return beloneToPoolFlows;
	}

	public void setBeloneToPoolFlows(List<String> beloneToPoolFlows) {
		this.beloneToPoolFlows = beloneToPoolFlows;
	}

	@com.fasterxml.jackson.annotation.JsonIgnore
	public Process getParentProcess() {
		return parentProcess;
	}

	public void setParentProcess(Process parentProcess) {
		this.parentProcess = parentProcess;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getPoolRef() {
		return poolRef;
	}

	public void setPoolRef(String poolRef) {
		this.poolRef = poolRef;
	}

	public List<String> getFlowReferences() {
		return flowReferences;
	}

	public void setFlowReferences(List<String> flowReferences) {
		this.flowReferences = flowReferences;
	}

	@Override
	public Lane clone() {
		Lane clone = new Lane();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Lane otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setStyle(otherElement.getStyle());
		setPoolRef(otherElement.getPoolRef());
		// Both lists are copied into new ArrayLists, so adding or removing entries on the copy
		// leaves the source lane alone. The copy constructor needs both source lists to be
		// non-null. parentProcess is assigned as the same reference, not cloned.
		setFlowReferences(new java.util.ArrayList<String>(otherElement.getFlowReferences()));
		setBeloneToPoolFlows(new java.util.ArrayList<String>(otherElement.getBeloneToPoolFlows()));
		setParentProcess(otherElement.getParentProcess());
	}
}
