/*
 * Holds the event type value that MessageEventSubscriptionEntityImpl's constructors set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class MessageEventSubscriptionEntityConstants {

	public static final String EVENT_TYPE = "message";

}
