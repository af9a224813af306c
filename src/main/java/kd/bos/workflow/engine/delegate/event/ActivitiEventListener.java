package kd.bos.workflow.engine.delegate.event;

/**
 * 当<code>ActivitiEvent</code>触发时，会调用使用的监听器的接口
 * 
 */
public interface ActivitiEventListener {

	/**
	 * 当引擎事件被触发时调用
	 */
	void onEvent(ActivitiEvent event);
	
	/**
	 * <p>
	 * 如果为<code>true</code>，当该监听器在处理事件中抛出异常，这个异常应该传播。
	 * 如果为<code>false</code>，这个异常应该被忽略。
	 * </p>
	 * <p>
	 * 返回 <code>true</code>当声明为事务的一部分被调用,如数据库事件监听器将继续正在进行的并且发生异常的事务,它也
	 * 返回true当监听器将采取至关重要的动作,如发送一个消息到行动总线上.
	 */
	boolean isFailOnException();
	
}
