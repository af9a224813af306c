/*
 * Holds the event-type value that compensate subscription entities set on themselves.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * @Description 补偿事件订阅表实体
 */
public class CompensateEventSubscriptionEntityConstants {

  public static final String EVENT_TYPE = "compensate";

}
