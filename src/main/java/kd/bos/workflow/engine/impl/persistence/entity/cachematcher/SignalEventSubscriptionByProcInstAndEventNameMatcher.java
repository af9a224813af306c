/*
 * Cache filter that keeps signal event subscriptions whose process instance id and event name
 * equal the processInstanceId and eventName entries of a parameter map. isRetained reads the map
 * and isEvent tests the subscription's fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * @description 根据流程id，事件名称以及事件类型来查找信号订阅事件。
 *
 */
public class SignalEventSubscriptionByProcInstAndEventNameMatcher
		extends CachedEntityMatcherAdapter<EventSubscriptionEntity> {

	@Override
	public boolean isRetained(EventSubscriptionEntity eventSubscriptionEntity, Object parameter) {
		// The parameter must be a Map, since the cast is unchecked; a key that is absent gives
		// null, and null never equals a stored field value.
		Map<String, Object> params = (Map<String, Object>) parameter;
		Object processInstanceId = params.get("processInstanceId");
		Object eventName = params.get("eventName");
		return isEvent(eventSubscriptionEntity, processInstanceId, eventName);
	}

	private boolean isEvent(EventSubscriptionEntity eventSubscriptionEntity, Object processInstanceId,
			Object eventName) {
		// The event type must be exactly the string signal; each field is null-checked before
		// equals, so, for example, a signal subscription with a matching name but no process
		// instance id is rejected.
		return eventSubscriptionEntity.getEventType() != null
				&& eventSubscriptionEntity.getEventType().equals("signal")
				&& eventSubscriptionEntity.getEventName() != null
				&& eventSubscriptionEntity.getEventName().equals(eventName)
				&& eventSubscriptionEntity.getProcessInstanceId() != null
				&& eventSubscriptionEntity.getProcessInstanceId().equals(processInstanceId);
	}
}
