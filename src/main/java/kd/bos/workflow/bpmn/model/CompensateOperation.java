/*
 * Pairs an error code with the operation to run for it, on top of the base element values. clone
 * builds a new instance and fills it through setValues, which copies the base element fields first
 * and then both strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 补偿操作：出现某错误编码（errorCode）时执行的操作（外部接口描述）
 */
public class CompensateOperation extends BaseElement {

	protected String errorCode;
	protected String operation;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public CompensateOperation clone() {
		CompensateOperation clone = new CompensateOperation();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CompensateOperation otherElement) {
		super.setValues(otherElement);
		setErrorCode(otherElement.getErrorCode());
		setOperation(otherElement.getOperation());
	}
}
