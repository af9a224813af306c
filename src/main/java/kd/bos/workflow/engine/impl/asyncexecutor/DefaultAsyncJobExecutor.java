/*
 * Keeps a running flag and exposes a lock owner and a per-acquisition limit; it does no
 * acquisition or execution work itself. start and shutdown only flip the flag and log. Each is
 * idempotent, so a repeated call returns without logging.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 默认异步执行器。作业由平台的定时任务（取到期作业、定时器作业）取出，经消息队列交给作业处理器执行；
 * 执行器本身只提供锁持有者与取数上限，并标记自己是否在运行。
 */
public class DefaultAsyncJobExecutor implements AsyncExecutor {

	private static final Log log = LogFactory.getLog(DefaultAsyncJobExecutor.class);

	/**
	 * Default limit of 512 due jobs per acquisition; no setter is shown, so subclasses or direct
	 * field access change it.
	 */
	protected int maxAsyncJobsDuePerAcquisition = 512;
	/**
	 * Generated once per instance, so two executor instances never share a lock owner value unless
	 * it is overwritten.
	 */
	protected String lockOwner = UUID.randomUUID().toString();
	protected boolean messageQueueMode;
	/**
	 * Volatile so that isActive() on another thread sees the latest start or shutdown without
	 * locking.
	 */
	protected volatile boolean isActive;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	@Override
	public void start() {
		if (isActive) {
			return;
		}
		log.info(String.format("Starting up the default async job executor [%s].", getClass().getName()));
		isActive = true;
	}

	@Override
	public synchronized void shutdown() {
		if (!isActive) {
			return;
		}
		log.info(String.format("Shutting down the default async job executor [%s].", getClass().getName()));
		isActive = false;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public String getLockOwner() {
		return lockOwner;
	}

	@Override
	public int getMaxAsyncJobsDuePerAcquisition() {
		return maxAsyncJobsDuePerAcquisition;
	}

	@Override
	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public void setMessageQueueMode(boolean messageQueueMode) {
		this.messageQueueMode = messageQueueMode;
	}

	@Override
	public boolean isMessageQueueMode() {
		return messageQueueMode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + lockOwner + "]";
	}

}
