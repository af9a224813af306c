/*
 * Adds a message reference and a message expression to an event definition. clone builds a new
 * instance and copies both after the values EventDefinition.setValues copies.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 消息事件定义：messageRef 为消息（业务事件）编码
 */
public class MessageEventDefinition extends EventDefinition {

	protected String messageRef;
	protected String messageExpression;

	public String getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(String messageRef) {
		this.messageRef = messageRef;
	}

	public String getMessageExpression() {
		return messageExpression;
	}

	public void setMessageExpression(String messageExpression) {
		this.messageExpression = messageExpression;
	}

	public MessageEventDefinition clone() {
		MessageEventDefinition clone = new MessageEventDefinition();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Each of the two values is copied as it stands, and either may be null.
	 */
	public void setValues(MessageEventDefinition otherElement) {
		super.setValues(otherElement);
		setMessageRef(otherElement.getMessageRef());
		setMessageExpression(otherElement.getMessageExpression());
	}
}
