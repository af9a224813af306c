/*
 * Holds a parameter's name, type and value as strings over the base element fields. clone makes a
 * new instance and fills it through setValues, which copies the base fields first and then the
 * three strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 事件参数：编码、名称、类型与值
 */
public class EventParam extends BaseElement {

	protected String name;
	protected String type;
	protected String value;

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public EventParam clone() {
		EventParam clone = new EventParam();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventParam otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setValue(otherElement.getValue());
	}
}
