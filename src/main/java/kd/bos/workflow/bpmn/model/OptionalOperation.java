/*
 * Holds the name and type of one choice offered on a node. clone copies both through setValues
 * after the inherited values.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 可选操作：节点上可选择执行的操作或决策项
 */
public class OptionalOperation extends BaseElement {

	protected String name;
	protected String type;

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

	@Override
	public OptionalOperation clone() {
		OptionalOperation clone = new OptionalOperation();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Both fields are Strings, so the copy does not depend on the source.
	 */
	public void setValues(OptionalOperation otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
	}
}
