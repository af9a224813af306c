/*
 * Builds a new command context from a command and the engine configuration held in a field. That
 * field stays null until setProcessEngineConfiguration is called, and createCommandContext passes
 * on whatever it holds.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 为每次（非复用的）命令执行创建命令上下文。
 */
public class CommandContextFactory {

	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	/**
	 * Each call returns a new context, so nothing is cached or shared between commands here.
	 */
	public CommandContext createCommandContext(Command<?> cmd) {
		return new CommandContext(cmd, processEngineConfiguration);
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

}
