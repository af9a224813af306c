/*
 * Holds the engine configuration and command executor shared by service implementations. The
 * configuration comes only from the one-argument constructor, and the executor comes only from
 * setCommandExecutor.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ServiceImpl {
	
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	
	/**
	 * Null until setCommandExecutor is called; subclasses send their commands through it.
	 */
	protected CommandExecutor commandExecutor;

	public ServiceImpl() {
		
	}

	public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public CommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public void setCommandExecutor(CommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}
	
	

}
