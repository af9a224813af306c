/*
 * Pairs a parameter number with its value, both as text, for a page opened during processing.
 * clone fills a new instance through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 页面参数：打开处理页面时传入的参数编码与值
 */
public class PageParameter extends BaseElement {

	protected String parameterNumber;
	protected String parameterValue;

	public String getParameterNumber() {
		return parameterNumber;
	}

	public void setParameterNumber(String parameterNumber) {
		this.parameterNumber = parameterNumber;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	@Override
	public PageParameter clone() {
		PageParameter clone = new PageParameter();
		clone.setValues(this);
		return clone;
	}

	/**
	 * The inherited values are copied first, then the number and the value.
	 */
	public void setValues(PageParameter otherElement) {
		super.setValues(otherElement);
		setParameterNumber(otherElement.getParameterNumber());
		setParameterValue(otherElement.getParameterValue());
	}
}
