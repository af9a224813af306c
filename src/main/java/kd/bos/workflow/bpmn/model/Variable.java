/*
 * Describes one variable with a name, type, default value, description, built-in flag and stored
 * raw value. clone makes a new Variable, and setValues copies all six after the superclass part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程变量：名称、编码、类型、默认值及说明；builtIn 表示系统内置变量
 */
public class Variable extends BaseElement {

	protected String name;
	protected String type;
	/**
	 * Typed as Object, so it can hold any value. setValues copies the reference, which leaves a
	 * mutable default shared between a variable and its clone.
	 */
	protected Object defaultValue;
	protected String description;
	/**
	 * False unless setBuiltIn(true) is called.
	 */
	protected boolean builtIn;
	/**
	 * The default value as stored, before it is shown (for a task group, its ids).
	 */
	protected String realValue;

	public String getRealValue() {
		return realValue;
	}

	public void setRealValue(String realValue) {
		this.realValue = realValue;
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

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	public void setBuiltIn(boolean builtIn) {
		this.builtIn = builtIn;
	}

	@Override
	public Variable clone() {
		Variable clone = new Variable();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Variable otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setDefaultValue(otherElement.getDefaultValue());
		setDescription(otherElement.getDescription());
		setBuiltIn(otherElement.isBuiltIn());
		// realValue is copied too, so a clone keeps the stored form alongside defaultValue.
		setRealValue(otherElement.getRealValue());
	}
}
