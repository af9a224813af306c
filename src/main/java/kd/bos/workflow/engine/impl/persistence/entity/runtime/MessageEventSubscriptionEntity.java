/*
 * Marks an event subscription as the message kind; it adds nothing to EventSubscriptionEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public interface MessageEventSubscriptionEntity extends EventSubscriptionEntity {

}
