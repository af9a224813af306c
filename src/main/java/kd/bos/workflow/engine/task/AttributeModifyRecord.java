package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * The old and the new value of one attribute of an entity, gathered when the attribute is set.
 */
public class AttributeModifyRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attribute;
	private Object oldValue;
	private Object newValue;

	public AttributeModifyRecord(String attribute, Object oldValue, Object newValue) {
		this.attribute = attribute;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getAttribute() {
		return attribute;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return "AttributeModifyRecord [attribute=" + attribute + ", oldValue=" + oldValue + ", newValue=" + newValue + "]";
	}
}
