/*
 * Cache filter that keeps signal event subscriptions whose execution id and event name equal the
 * executionId and eventName entries of a parameter map. isRetained unpacks the map and isEvent
 * checks the fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * @description 寻找信号事件
 *
 */
public class SignalEventSubscriptionByNameAndExecutionMatcher
		extends CachedEntityMatcherAdapter<EventSubscriptionEntity> {

	@Override
	public boolean isRetained(EventSubscriptionEntity eventSubscriptionEntity, Object parameter) {
		// The cast is unchecked, so the parameter must be a Map; an absent key yields null, which
		// no subscription can equal.
		Map<String, Object> params = (Map<String, Object>) parameter;
		Object executionId = params.get("executionId");
		Object name = params.get("eventName");
		return isEvent(eventSubscriptionEntity, executionId, name);
	}

	private boolean isEvent(EventSubscriptionEntity eventSubscriptionEntity, Object executionId, Object name) {
		// Only an event type exactly equal to the string signal qualifies, and each getter is
		// null-checked before equals, so a subscription missing any of the three fields is
		// skipped.
		return eventSubscriptionEntity.getEventType() != null
				&& eventSubscriptionEntity.getEventType().equals("signal")
				&& eventSubscriptionEntity.getExecutionId() != null
				&& eventSubscriptionEntity.getExecutionId().equals(executionId)
				&& eventSubscriptionEntity.getEventName() != null
				&& eventSubscriptionEntity.getEventName().equals(name);
	}

}
