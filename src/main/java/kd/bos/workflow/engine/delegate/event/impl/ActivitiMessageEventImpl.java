/*
 * Activity event that adds a message name and an untyped payload, both null until their setters
 * run.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.ActivitiMessageEvent;

/**
 * A message was received or sent at a node: its name and data.
 */
public class ActivitiMessageEventImpl extends ActivitiActivityEventImpl implements ActivitiMessageEvent {

	protected String messageName;
	/**
	 * Typed Object so any payload fits; readers must cast it to whatever the sender stored.
	 */
	protected Object messageData;

	public ActivitiMessageEventImpl(ActivitiEventType type) {
		super(type);
	}

	@Override
	public String getMessageName() {
		return messageName;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	@Override
	public Object getMessageData() {
		return messageData;
	}

	public void setMessageData(Object messageData) {
		this.messageData = messageData;
	}
}
