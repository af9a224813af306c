package kd.bos.workflow.engine.delegate.event;

/**
 * 表示运行中的节点事件
 * 
 * 
 */
public interface ActivitiActivityEvent extends ActivitiEvent {

	/**
	 * The id of the activity.
	 */
	String getActivityId();

	/**
	 * The name of the activity.
	 */
	String getActivityName();

	/**
	 * The type of the activity.
	 */
	String getActivityType();

	/**
	 * The behavior class of the activity.
	 */
	String getBehaviorClass();

}
