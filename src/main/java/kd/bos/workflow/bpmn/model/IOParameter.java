/*
 * Carries one input or output mapping of a sub process: a source given as a variable or an
 * expression, a target given either way, a parameter number and a value of any type. clone makes a
 * new instance and fills it through setValues, which copies the inherited values first and then
 * each of the six fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 子流程输入输出参数：把来源（变量或表达式）的值传给目标变量
 */
public class IOParameter extends BaseElement {

	protected String source;
	protected String sourceExpression;
	protected String target;
	protected String targetExpression;
	protected String paramNumber;
	protected Object paramValue;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceExpression() {
		return sourceExpression;
	}

	public void setSourceExpression(String sourceExpression) {
		this.sourceExpression = sourceExpression;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetExpression() {
		return targetExpression;
	}

	public void setTargetExpression(String targetExpression) {
		this.targetExpression = targetExpression;
	}

	public String getParamNumber() {
		return paramNumber;
	}

	public void setParamNumber(String paramNumber) {
		this.paramNumber = paramNumber;
	}

	public Object getParamValue() {
		return paramValue;
	}

	public void setParamValue(Object paramValue) {
		this.paramValue = paramValue;
	}

	@Override
	public IOParameter clone() {
		IOParameter clone = new IOParameter();
		clone.setValues(this);
		return clone;
	}

	public void setValues(IOParameter otherElement) {
		super.setValues(otherElement);
		setSource(otherElement.getSource());
		setSourceExpression(otherElement.getSourceExpression());
		setTarget(otherElement.getTarget());
		setTargetExpression(otherElement.getTargetExpression());
		setParamNumber(otherElement.getParamNumber());
		// paramValue is an Object, and only its reference is copied, so a mutable value is shared
		// by the copy and the original.
		setParamValue(otherElement.getParamValue());
	}
}
