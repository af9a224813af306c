/*
 * Command that resolves a deployed process definition and asks the engine's process instance
 * helper to create and start an instance with the given business key and variables. An explicit
 * definition id takes precedence over the key, and a key resolves to its latest deployed version.
 * The constructor never sets processInstanceName or transientVariables, so they reach the helper
 * as null unless they are assigned elsewhere.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 按流程定义 id（优先）或流程标识的最新版本启动流程实例。
 */
public class StartProcessInstanceCmd implements Command<ProcessInstance>, Serializable {

	private static final long serialVersionUID = 1L;

	protected String processDefinitionKey;
	protected Long processDefinitionId;
	protected String businessKey;
	protected Map<String, Object> variables;
	protected Map<String, Object> transientVariables;
	protected String processInstanceName;

	public StartProcessInstanceCmd(String processDefinitionKey, Long processDefinitionId, String businessKey, Map<String, Object> variables) {
		this.processDefinitionKey = processDefinitionKey;
		this.processDefinitionId = processDefinitionId;
		this.businessKey = businessKey;
		this.variables = variables;
	}

	@Override
	public ProcessInstance execute(CommandContext commandContext) {
		DeploymentManager deploymentManager = commandContext.getProcessEngineConfiguration().getDeploymentManager();

		ProcessDefinition processDefinition = null;
		if (processDefinitionId != null) {
			processDefinition = deploymentManager.findDeployedProcessDefinitionById(processDefinitionId);
			// An id that matches no deployment fails at once with a not-found error, so no
			// instance is started.
			if (processDefinition == null) {
				throw new WFObjectNotFoundException("No process definition found for id = '" + processDefinitionId + "'", ProcessDefinition.class);
			}
		} else if (processDefinitionKey != null) {
			// Only the key branch picks the latest deployed version, so after a redeploy new
			// instances use the newer definition.
			processDefinition = deploymentManager.findDeployedLatestProcessDefinitionByKey(processDefinitionKey);
		} else {
			// At least one of the two identifiers must be given; if both are null, the caller gets
			// an illegal-argument error.
			throw new WFIllegalArgumentException("processDefinitionKey and processDefinitionId are null");
		}

		ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
		return processInstanceHelper.createAndStartProcessInstance(processDefinition, businessKey, processInstanceName, variables, transientVariables);
	}

}
