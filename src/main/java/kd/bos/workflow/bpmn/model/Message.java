/*
 * Names a message by id, name and itemRef. clone copies all three through setValues, with id
 * coming from the inherited values.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 消息定义
 */
public class Message extends BaseElement {

	protected String name;
	protected String itemRef;

	public Message() {
	}

	public Message(String id, String name, String itemRef) {
		// id is the field inherited from BaseElement, set here without going through a setter.
		this.id = id;
		this.name = name;
		this.itemRef = itemRef;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getItemRef() {
		return itemRef;
	}

	public void setItemRef(String itemRef) {
		this.itemRef = itemRef;
	}

	@Override
	public Message clone() {
		Message clone = new Message();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Message otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setItemRef(otherElement.getItemRef());
	}
}
