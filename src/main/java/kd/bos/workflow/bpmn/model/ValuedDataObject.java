/*
 * Pairs a flow element with a value of any type; clone copies the FlowElement part and then the
 * value.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 数据对象：带值的流程数据，启动时作为流程变量
 */
public class ValuedDataObject extends FlowElement {

	protected Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public ValuedDataObject clone() {
		ValuedDataObject clone = new ValuedDataObject();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ValuedDataObject otherElement) {
		super.setValues(otherElement);
		// Copies the reference, so a mutable value is shared by the original and its clone.
		setValue(otherElement.getValue());
	}
}
