/*
 * Gateway subtype with no extra state; clone and setValues only reuse the Gateway copy logic.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 复杂网关
 */
public class ComplexGateway extends Gateway{
	public ComplexGateway clone() {
		ComplexGateway clone = new ComplexGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ComplexGateway otherElement) {
		super.setValues(otherElement);
	}
}
