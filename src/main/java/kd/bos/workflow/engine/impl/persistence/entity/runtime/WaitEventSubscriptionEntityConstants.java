/*
 * Holds the event-type strings that the two wait subscription entity constructors stamp on new
 * entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 事件及常量类
 *
 */
public class WaitEventSubscriptionEntityConstants {
	
	/** * 等待事件类型常量 */
	public final static String EVENT_TYPE = "waitevent";
	/** * 等待操作类型常量 */
	public final static String EVENT_TYPE_BILLCLOSE = "waitactions";
	
	/**
	 * The private constructor prevents instances.
	 */
	private WaitEventSubscriptionEntityConstants(){}

}
