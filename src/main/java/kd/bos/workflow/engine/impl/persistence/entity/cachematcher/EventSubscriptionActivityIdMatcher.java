/*
 * Keeps a cached event subscription when its event type, process instance id and activity id all
 * equal the type, procInstId and activityId map entries.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

public class EventSubscriptionActivityIdMatcher extends CachedEntityMatcherAdapter<EventSubscriptionEntity> {

	@Override
	public boolean isRetained(EventSubscriptionEntity eventSubscriptionEntity, Object parameter) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) parameter;
		Object procInstId = params.get("procInstId");
		Object activityId = params.get("activityId");
		Object type = params.get("type");

		// All three must match, so a subscription of another event type at the same node of the
		// same instance is dropped, and a map lacking any key drops every entity.
		return (eventSubscriptionEntity.getEventType() != null && eventSubscriptionEntity.getEventType().equals(type))
				&& eventSubscriptionEntity.getProcessInstanceId() != null
				&& eventSubscriptionEntity.getProcessInstanceId().equals(procInstId)
				&& eventSubscriptionEntity.getActivityId() != null
				&& eventSubscriptionEntity.getActivityId().equals(activityId);
	}

}
