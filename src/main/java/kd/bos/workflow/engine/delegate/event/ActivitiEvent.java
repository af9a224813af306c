package kd.bos.workflow.engine.delegate.event;

/**
 * 事件一般接口
 * 
 * 
 */
public interface ActivitiEvent {

	/**
	 * 事件类型
	 */
	public ActivitiEventType getType();

	/**
	 * 获取执行实例ID,如果未知就返回NULL
	 */
	public Long getExecutionId();

	/**
	 * 获取流程实例，如果未定义则返回NULL
	 */
	public Long getProcessInstanceId();

	/**
	 * 获取流程定义,如果未定义则返回NULL
	 */
	public Long getProcessDefinitionId();
	
	
	/**
	 * 获取业务标识
	 */
	public String getBusinessKey();

}
