/*
 * A cancel event definition with no fields of its own; clone and setValues carry only the base
 * definition's values.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 取消事件定义
 */
public class CancelEventDefinition extends EventDefinition {

	public CancelEventDefinition clone() {
		CancelEventDefinition clone = new CancelEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CancelEventDefinition otherElement) {
		super.setValues(otherElement);
	}
}
