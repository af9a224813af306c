/*
 * Model element of an advanced application scheme, holding a name and a type as text. clone makes
 * a new instance and fills it through setValues, which copies the base values and then both
 * fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 高级应用方案
 */
public class AdvAppScheme extends BaseElement {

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
	public AdvAppScheme clone() {
		AdvAppScheme clone = new AdvAppScheme();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AdvAppScheme otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
	}
}
