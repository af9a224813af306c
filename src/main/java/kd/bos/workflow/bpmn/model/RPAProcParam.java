/*
 * Holds one parameter definition for an RPA process as plain fields. clone builds an empty
 * instance and fills it through setValues. The constant and the expression are both stored side by
 * side, and nothing here picks one of them or checks that either is set.
 */
package kd.bos.workflow.bpmn.model;

/**
 * RPA 流程参数：名称、说明、类型、是否必填，取值为常量或表达式
 */
public class RPAProcParam extends BaseElement {

	protected String name;
	protected String desc;
	protected String type;
	/**
	 * Defaults to false, so a parameter counts as optional unless setRequired(true) is called.
	 */
	protected boolean required;
	protected String constant;
	protected String expression;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getConstant() {
		return constant;
	}

	public void setConstant(String constant) {
		this.constant = constant;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public RPAProcParam clone() {
		RPAProcParam clone = new RPAProcParam();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Calls the superclass setValues first, then copies the six fields of this class by plain
	 * assignment, with no checks and no defaults.
	 */
	public void setValues(RPAProcParam otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setDesc(otherElement.getDesc());
		setType(otherElement.getType());
		setRequired(otherElement.isRequired());
		setConstant(otherElement.getConstant());
		setExpression(otherElement.getExpression());
	}
}
