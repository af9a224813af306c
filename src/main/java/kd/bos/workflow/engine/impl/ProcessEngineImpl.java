/*
 * Builds a process engine from a configuration: the constructor copies the name, the five
 * services, the async executor and the command executor out of the configuration, logs the
 * creation, registers the engine with ProcessEngines and then starts the async executor if there
 * is one and the configuration activates it. close undoes this by unregistering first and shutting
 * the executor down only while it is still active. The getters return the references copied at
 * construction, so replacing a service in the configuration afterwards does not change what this
 * engine hands out.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * 流程引擎：由配置构建，持有配置中的各项服务，并在构建后登记到 {@link ProcessEngines}。
 */
public class ProcessEngineImpl implements ProcessEngine {

	private static final Log log = LogFactory.getLog(ProcessEngineImpl.class);

	protected String name;
	/**
	 * Volatile so that a flag written by one thread through setInitialized is seen by other
	 * threads reading isInitialized; the constructor leaves it false.
	 */
	protected volatile boolean initialized;
	protected RepositoryService repositoryService;
	protected RuntimeService runtimeService;
	protected HistoryService historicDataService;
	protected TaskService taskService;
	protected ManagementService managementService;
	protected AsyncExecutor asyncExecutor;
	protected CommandExecutor commandExecutor;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public ProcessEngineImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		this.name = processEngineConfiguration.getEngineName();
		this.repositoryService = processEngineConfiguration.getRepositoryService();
		this.runtimeService = processEngineConfiguration.getRuntimeService();
		this.historicDataService = processEngineConfiguration.getHistoryService();
		this.taskService = processEngineConfiguration.getTaskService();
		this.managementService = processEngineConfiguration.getManagementService();
		this.asyncExecutor = processEngineConfiguration.getAsyncExecutor();
		this.commandExecutor = processEngineConfiguration.getCommandExecutor();

		// A null engine name logs the default-engine message; any other name is formatted into the
		// log line.
		if (name == null) {
			log.info("default activiti ProcessEngine created");
		} else {
			log.info(String.format("ProcessEngine %s created", name));
		}

		// Registration comes before the executor is started, so the engine is already registered
		// by the time the executor begins running.
		ProcessEngines.registerProcessEngine(this);

		// Both conditions are needed: a missing executor or an inactive configuration flag leaves
		// the executor stopped.
		if (asyncExecutor != null && processEngineConfiguration.isAsyncExecutorActivate()) {
			asyncExecutor.start();
		}
	}

	@Override
	public void close() {
		// Unregistering comes first so the engine is no longer handed out by ProcessEngines while
		// its executor shuts down; an executor that is absent or already inactive is left alone.
		ProcessEngines.unregister(this);
		if (asyncExecutor != null && asyncExecutor.isActive()) {
			asyncExecutor.shutdown();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	@Override
	public RuntimeService getRuntimeService() {
		return runtimeService;
	}

	@Override
	public TaskService getTaskService() {
		return taskService;
	}

	@Override
	public HistoryService getHistoryService() {
		return historicDataService;
	}

	@Override
	public ManagementService getManagementService() {
		return managementService;
	}

	@Override
	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

}
