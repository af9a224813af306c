/*
 * Keeps cached event subscriptions of type "message" that carry a given event name and belong to a
 * given process instance. isRetained pulls both values from a parameter map and hands them to a
 * private check.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

public class MessageEventSubscriptionsByProcInstAndEventNameMatcher extends CachedEntityMatcherAdapter<EventSubscriptionEntity> {
   public MessageEventSubscriptionsByProcInstAndEventNameMatcher() {
   }

   public boolean isRetained(EventSubscriptionEntity eventSubscriptionEntity, Object param) {
      // The parameter must be a Map, otherwise the cast throws ClassCastException.
      Map<String, Object> paramMap = (Map)param;
      Object processInstanceId = paramMap.get("processInstanceId");
      Object eventName = paramMap.get("eventName");
      return this.isEvent(eventSubscriptionEntity, processInstanceId, eventName);
   }

   private boolean isEvent(EventSubscriptionEntity eventSubscriptionEntity, Object processInstanceId, Object eventName) {
      // Subscriptions of any event type other than "message" are rejected first. For example, a
      // subscription of another type with the requested name and process instance is still
      // dropped.
      return eventSubscriptionEntity.getEventType() != null && eventSubscriptionEntity.getEventType().equals("message") && eventSubscriptionEntity.getEventName() != null && eventSubscriptionEntity.getEventName().equals(eventName) && eventSubscriptionEntity.getProcessInstanceId() != null && eventSubscriptionEntity.getProcessInstanceId().equals(processInstanceId);
   }
}
