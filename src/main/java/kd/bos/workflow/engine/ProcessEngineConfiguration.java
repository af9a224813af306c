/*
 * Holds the engine name and async job settings shared by engine configurations; subclasses build
 * the engine itself.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cfg.multitenant.MultiSchemaMultiTenantProcessEngineConfiguration;

/**
 * 流程引擎配置的入口：给出引擎名称，并创建具体的配置。
 */
public abstract class ProcessEngineConfiguration {

	/**
	 * Every configuration starts with the default engine name, and no setter here changes it.
	 */
	protected String processEngineName = ProcessEngines.NAME_DEFAULT;

	/**
	 * There is no setter here, so only subclasses or classes of this package assign the executor.
	 * Until then the getter gives null.
	 */
	protected AsyncExecutor asyncExecutor;
	/** 构建引擎后是否启动异步执行器 */
	protected boolean asyncExecutorActivate;
	/** 异步作业失败后重试的等待秒数 */
	protected int asyncFailedJobWaitTime = 10;
	/** 定时作业失败后重试的等待秒数 */
	protected int defaultFailedJobWaitTime = 10;

	/**
	 * 多租户（多账套）引擎配置。
	 */
	public static ProcessEngineConfigurationImpl createMultiTenantProcessEngineConfiguration() {
		// Always a MultiSchemaMultiTenantProcessEngineConfiguration, returned as the
		// implementation type so callers can build from it.
		return new MultiSchemaMultiTenantProcessEngineConfiguration();
	}

	public abstract ProcessEngine buildProcessEngine();

	public String getEngineName() {
		return processEngineName;
	}

	public AsyncExecutor getAsyncExecutor() {
		return asyncExecutor;
	}

	public boolean isAsyncExecutorActivate() {
		return asyncExecutorActivate;
	}

	public ProcessEngineConfiguration setAsyncExecutorActivate(boolean asyncExecutorActivate) {
		this.asyncExecutorActivate = asyncExecutorActivate;
		return this;
	}

	public int getAsyncFailedJobWaitTime() {
		return asyncFailedJobWaitTime;
	}

	public int getDefaultFailedJobWaitTime() {
		return defaultFailedJobWaitTime;
	}

}
