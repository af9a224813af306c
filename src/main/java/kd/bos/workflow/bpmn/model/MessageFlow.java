/*
 * Describes a message connection between pools by name, the ids of its source and target, and the
 * message it carries. clone returns a new MessageFlow whose fields setValues copies from this one
 * after the inherited values.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 消息流：池之间的消息连线
 */
public class MessageFlow extends BaseElement {

	protected String name;
	protected String sourceRef;
	protected String targetRef;
	protected String messageRef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(String messageRef) {
		this.messageRef = messageRef;
	}

	@Override
	public MessageFlow clone() {
		MessageFlow clone = new MessageFlow();
		clone.setValues(this);
		return clone;
	}

	/**
	 * All four own fields are Strings, so the copy is independent in these fields.
	 */
	public void setValues(MessageFlow otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setSourceRef(otherElement.getSourceRef());
		setTargetRef(otherElement.getTargetRef());
		setMessageRef(otherElement.getMessageRef());
	}
}
