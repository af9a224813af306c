/*
 * Names a signal and its scope; clone copies both, plus the superclass fields, through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 信号定义
 */
public class Signal extends BaseElement {

	protected String name;
	protected String scope;

	public Signal() {
	}

	/**
	 * Writes the inherited id field directly; scope stays null until setScope is called.
	 */
	public Signal(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public Signal clone() {
		Signal clone = new Signal();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Signal otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setScope(otherElement.getScope());
	}
}
