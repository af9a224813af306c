package kd.bos.workflow.engine.delegate.event;

/**
 * 表示某些事件被取消的一般接口
 * 
 * 
 */
public interface ActivitiCancelledEvent extends ActivitiEvent{
	
	/**
	 * 取消该事件的实例
	 */
	Object getCause();

}
