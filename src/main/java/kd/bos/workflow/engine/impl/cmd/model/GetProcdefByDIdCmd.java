/*
 * Fetches one process definition, identified by a deployment id together with a process definition
 * key, by handing the whole lookup to the process definition entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class GetProcdefByDIdCmd implements Command<ProcessDefinitionEntity>, Serializable{

	private static final long serialVersionUID = 1L;
	
	private Long deploymentId;
	
	private String processDefinitionKey;
	
	public GetProcdefByDIdCmd(Long deploymentId, String processDefinitionKey) {
		this.deploymentId = deploymentId;
		this.processDefinitionKey = processDefinitionKey;
	}
	
	@Override
	public ProcessDefinitionEntity execute(CommandContext commandContext) {
		// Both arguments are passed through unchecked; findProcessDefinitionByDeploymentAndKey
		// decides what a missing match yields.
		return commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByDeploymentAndKey(deploymentId, processDefinitionKey);
	}
	
}
