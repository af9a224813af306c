package kd.bos.workflow.engine.runtime;

import java.util.Date;

/**
 * 作业信息
 *
 */
public interface Job {

	/**
	 * job id
	 */
	Long getId();

	/**
	 * job 下一执行时间
	 */
	Date getDuedate();

	/**
	 * 流程实例id
	 */
	Long getProcessInstanceId();

	/**
	 * 执行id
	 */
	Long getExecutionId();

	/**
	 * 流程定义id
	 */
	Long getProcessDefinitionId();

	/**
	 * job重试次数
	 */
	int getRetries();

	/**
	 * 异常堆栈
	 */
	String getExceptionMessage();

	/**
	 * 是否有专属资源
	 */
	boolean isExclusive();

	/**
	 * job的类型
	 */
	String getJobType();

	/**
	 * Job的handerType
	 */
	String getJobHandlerType();

	/**
	 * Job的Handler配置
	 */
	String getJobHandlerConfiguration();

	/**
	 * job的创建时间
	 */
	Date getCreateDate();

	/**
	 * job修改时间
	 */
	Date getModifyDate();

	/**
	 * 设置业务主键
	 */
	void setBusinessKey(String businessKey);

	/**
	 * 获取业务主键
	 */
	String getBusinessKey();

	/**
	 * 操作分类
	 */
	String getOperation();

	/**
	 * 设置操作分类
	 */
	void setOperation(String operation);

	/**
	 * 获取执行位置
	 */
	String getExecutorServer();

	/**
	 * 设置执行位置
	 */
	void setExecutorServer(String executorServer);

	/**
	 * 设置执行position的ElementId
	 */
	void setElementId(String elementId);

	/**
	 * 获取elementId
	 */
	String getElementId();

}
