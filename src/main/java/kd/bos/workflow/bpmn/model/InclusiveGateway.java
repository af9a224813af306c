/*
 * Adds nothing to Gateway, so clone copies only what Gateway.setValues copies, entityNumber
 * included.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 包容网关
 */
public class InclusiveGateway extends Gateway {

	public InclusiveGateway clone() {
		InclusiveGateway clone = new InclusiveGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(InclusiveGateway otherElement) {
		super.setValues(otherElement);
	}
}
