package kd.bos.workflow.service.impl;

/**
 * 流程引擎状态
 *
 */
public enum WorkflowEngineStatus {
	/**
	 * 引擎正在停止
	 */
	STOPPING, 
	/**
	 * 引擎已经停止
	 */
	STOPPED, 
	/**
	 * 引擎正在启动
	 */
	STARTING, 
	/**
	 * 引擎已经启动
	 */
	STARTED,
	/**
	 * 引擎启动停止异常
	 */
	ERRORED
}
