/*
 * Marker type for compensate event subscriptions; it adds no members.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public interface CompensateEventSubscriptionEntity extends EventSubscriptionEntity {

}
