/*
 * Gives one named engine's repository, runtime, task, history and management services and its
 * configuration, and tracks whether the engine has been initialized.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 流程引擎：提供流程的各项服务。
 */
public interface ProcessEngine {

	String getName();

	boolean isInitialized();

	void setInitialized(boolean initialized);

	void close();

	RepositoryService getRepositoryService();

	RuntimeService getRuntimeService();

	TaskService getTaskService();

	HistoryService getHistoryService();

	ManagementService getManagementService();

	ProcessEngineConfigurationImpl getProcessEngineConfiguration();

}
