/*
 * Message event subscription whose constructors both set the event type to "message" after the
 * superclass setup. For the DynamicObject form this overwrites any event type the passed record
 * already held.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class MessageEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements MessageEventSubscriptionEntity {

	private static final long serialVersionUID = 1L;

	public MessageEventSubscriptionEntityImpl() {
		super();
		setEventType(MessageEventSubscriptionEntityConstants.EVENT_TYPE);
	}

	public MessageEventSubscriptionEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
		setEventType(MessageEventSubscriptionEntityConstants.EVENT_TYPE);
	}

}
