package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A signal event subscription, which knows whether it is scoped to a specific process instance
 * or is a global one.
 */
public interface SignalEventSubscriptionEntity extends EventSubscriptionEntity {

    /**
     * Returns <code>true</code> if the signal subscription is scoped to a process instance.
     */
    boolean isProcessInstanceScoped();

    /**
     * Returns <code>true</code> if the signal subscription is a global one (globally scoped).
     */
    boolean isGlobalScoped();

}
