package kd.bos.workflow.engine.impl.cmd.deploy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeployer;
import kd.bos.workflow.engine.impl.cmd.DeploymentSettings;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.repository.Deployment;

/**
 * 部署命令：保存部署记录，再由部署管理交各部署器为其中的模型资源建流程定义并放入缓存。
 */
public class DeployCmd implements Command<Deployment>, Serializable {

	private static final long serialVersionUID = 1L;

	protected DeploymentBuilderImpl deploymentBuilder;

	public DeployCmd(DeploymentBuilderImpl deploymentBuilder) {
		this.deploymentBuilder = deploymentBuilder;
	}

	@Override
	public Deployment execute(CommandContext commandContext) {
		DeploymentEntity deployment = deploymentBuilder.getDeployment();
		deployment.setDeploymentTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		deployment.setNew(true);
		commandContext.getDeploymentEntityManager().insert(deployment);

		Map<String, Object> deploymentSettings = new HashMap<String, Object>(deploymentBuilder.getDeploymentProperties());
		deploymentSettings.put(BpmnDeployer.RESOURCES, deploymentBuilder.getResources());
		deploymentSettings.put(BpmnDeployer.MODELIDS, deploymentBuilder.getModelIds());
		deploymentSettings.put(DeploymentSettings.IS_PROCESS_VALIDATION_ENABLED, deploymentBuilder.isProcessValidationEnabled());
		commandContext.getDeploymentManager().deploy(deployment, deploymentSettings);
		return deployment;
	}

}
