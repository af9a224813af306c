/*
 * Contract for reacting to a fired event subscription: each implementation reports its type key
 * and handles the subscription with its payload.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

public interface EventHandler {

	String getEventHandlerType();

	void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext);

}
