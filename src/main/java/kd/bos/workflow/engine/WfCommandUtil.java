package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class WfCommandUtil {
	
	public static CommandExecutor getCommandExecutor() {
		// Assumes the default engine is configured with ProcessEngineConfigurationImpl; otherwise
		// the cast fails.
		ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		return configuration.getCommandExecutor();
	}

}
