/*
 * Names an operation that ends a wait. Its only field of its own is name, and clone copies it
 * after the superclass part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 等待关闭操作：单据执行此操作（number 为操作编码）时结束等待
 */
public class WaitCloseOperation extends BaseElement {

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public WaitCloseOperation clone() {
		WaitCloseOperation clone = new WaitCloseOperation();
		clone.setValues(this);
		return clone;
	}

	public void setValues(WaitCloseOperation otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
	}
}
