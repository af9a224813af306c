/*
 * Holds a parameter's name, value and type as plain strings over the base element fields. clone
 * makes a new instance and fills it through setValues, which copies the base fields first and then
 * the three strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 自定义参数：编码（number）与值
 */
public class CustomParam extends BaseElement {

	protected String name;
	protected String value;
	protected String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public CustomParam clone() {
		CustomParam clone = new CustomParam();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CustomParam otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setValue(otherElement.getValue());
		setType(otherElement.getType());
	}
}
