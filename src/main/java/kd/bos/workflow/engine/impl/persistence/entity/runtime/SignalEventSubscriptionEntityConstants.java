package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * Holds the type string used to tell signal subscriptions apart from other event subscriptions.
 */
public class SignalEventSubscriptionEntityConstants {

    /** the type of this event */
    public static final String EVENT_TYPE = "signal";
}
