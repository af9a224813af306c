/*
 * An event subscription whose event type is set to EVENT_TYPE by both constructors.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class WaitEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements WaitEventSubscriptionEntity {

	private static final long serialVersionUID = -7129966959870969988L;

	public WaitEventSubscriptionEntityImpl() {
		setEventType(WaitEventSubscriptionEntityConstants.EVENT_TYPE);
	}
	
	public WaitEventSubscriptionEntityImpl(DynamicObject dynamicObject){
		super(dynamicObject);
		// This is set after super(dynamicObject), so any event type taken from the wrapped object
		// is replaced with EVENT_TYPE.
		setEventType(WaitEventSubscriptionEntityConstants.EVENT_TYPE);
	}
}
