/*
 * Looks up a deployed process definition by id through the deployment manager of the engine
 * configuration and returns whatever it finds, with no argument checks of its own.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.repository.ProcessDefinition;

public class GetDeploymentProcessDefinitionCmd implements Command<ProcessDefinition>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long processDefinitionId;

	public GetDeploymentProcessDefinitionCmd(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public ProcessDefinition execute(CommandContext commandContext) {
		return commandContext.getProcessEngineConfiguration().getDeploymentManager()
				.findDeployedProcessDefinitionById(processDefinitionId);
	}

}
