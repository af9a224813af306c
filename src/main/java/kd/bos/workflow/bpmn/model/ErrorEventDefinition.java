/*
 * An event definition carrying one error code. clone builds a new instance, and setValues copies
 * the base definition values before the code.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 错误事件定义：errorCode 为所捕获或抛出的错误编码
 */
public class ErrorEventDefinition extends EventDefinition {

	protected String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorEventDefinition clone() {
		ErrorEventDefinition clone = new ErrorEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ErrorEventDefinition otherElement) {
		super.setValues(otherElement);
		setErrorCode(otherElement.getErrorCode());
	}
}
