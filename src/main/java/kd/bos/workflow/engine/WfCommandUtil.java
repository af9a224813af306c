/*
 * Returns the command executor from the default process engine's configuration, so callers outside
 * the engine can run engine commands.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class WfCommandUtil {
	
	public static CommandExecutor getCommandExecutor() {
		ProcessEngineConfigurationImpl configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		return configuration.getCommandExecutor();
	}

}
