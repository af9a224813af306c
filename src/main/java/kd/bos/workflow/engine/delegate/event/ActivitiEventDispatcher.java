/*
 * Declares the contract for routing ActivitiEvent instances to registered ActivitiEventListener
 * objects. It has separate registration methods for normal, testing and testing-plan listeners,
 * and each can be limited to given ActivitiEventType values.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * <p>事件分发器必须接受监听器和引擎事件，并且必须处理这些事件的分发
 *
 * 
 */
public interface ActivitiEventDispatcher {
	
	/**
	 * <p>允许设置是否分派事件。监听器仍然可以增加和删除<p>
	 */
	void setEnabled(boolean isEnabled);
	/**
	 * Returns the flag last set through setEnabled.
	 */
	boolean isEnabled();

	/**
	 * Overload that takes no type list, beside the varargs form below.
	 */
	void addEventListener(ActivitiEventListener listener);
	
	/**
	 * <p>增加一个使用ActivitiEventType.TYPE监听<p>
	 */
	void addEventListener(ActivitiEventListener listener, ActivitiEventType ... type);
	
	
	/**
	 * <p>增加一个使用ActivitiEventType.TYPE测试监听<p>
	 */
	void addTestingEventListener(ActivitiEventListener listener, ActivitiEventType ... type);
	
	
	/**
	 * <p>增加一个使用ActivitiEventType.TYPE测试计划监听<p>
	 */
	void addTestingPlanEventListener(ActivitiEventListener listener, ActivitiEventType ... type);


	/**
	 *从调度事件中删除一个监听。如果它之前没有添加，那么什么都不会发生<p>
	 */
	void removeEventListener(ActivitiEventListener listenerToRemove);
	
	
	/**
	 * 向所有的监听器分发一个事件
	 */
	void dispatchEvent(ActivitiEvent event);
	
}
