/*
 * Compensate event subscription entity. Both constructors, the empty one and the one backed by a
 * DynamicObject, run the parent constructor first and then set the event type to the compensate
 * constant.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class CompensateEventSubscriptionEntityImpl extends EventSubscriptionEntityImpl implements CompensateEventSubscriptionEntity {

  private static final long serialVersionUID = 1L;

  public CompensateEventSubscriptionEntityImpl() {
    super();
    setEventType(CompensateEventSubscriptionEntityConstants.EVENT_TYPE);
  }

  public CompensateEventSubscriptionEntityImpl(DynamicObject dyn) {
	  super(dyn);
	  setEventType(CompensateEventSubscriptionEntityConstants.EVENT_TYPE);
  }
}
