/*
 * Contract for the asynchronous job executor: a start and stop switch, the lock owner stamped on
 * jobs, a per-acquisition limit, the engine configuration, and the message-queue mode flag.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 异步作业执行器：给取到的作业加锁（锁持有者），并限定每次取作业的数量。
 */
public interface AsyncExecutor {

	void start();

	void shutdown();

	boolean isActive();

	/** 作业锁的持有者标识 */
	String getLockOwner();

	/** 每次取到期作业的最大数量 */
	int getMaxAsyncJobsDuePerAcquisition();

	ProcessEngineConfigurationImpl getProcessEngineConfiguration();

	void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

	/** 消息队列模式：作业经消息队列分发执行，由定时任务取出到期作业 */
	void setMessageQueueMode(boolean messageQueueMode);

	boolean isMessageQueueMode();

}
