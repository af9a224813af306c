/*
 * An event subscription whose event type is set to EVENT_TYPE_BILLCLOSE by both constructors.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class WaitActionsEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements
		WaitActionsEventSubscriptionEntity {
	
	private static final long serialVersionUID = -1410958151461757626L;

	public WaitActionsEventSubscriptionEntityImpl() {
		setEventType(WaitEventSubscriptionEntityConstants.EVENT_TYPE_BILLCLOSE);
	}
	
	public WaitActionsEventSubscriptionEntityImpl(DynamicObject dynamicObject){
		super(dynamicObject);
		// setEventType runs after the super constructor, so the type ends as EVENT_TYPE_BILLCLOSE
		// whatever the wrapped DynamicObject held.
		setEventType(WaitEventSubscriptionEntityConstants.EVENT_TYPE_BILLCLOSE);
	}
	
}
