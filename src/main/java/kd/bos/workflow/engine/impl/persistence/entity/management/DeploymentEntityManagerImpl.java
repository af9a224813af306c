/*
 * Binds the deployment entity to the shared entity manager by naming its implementation class, the
 * wf_deployment entity and the columns to load; storage itself is inherited from
 * AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 部署管理类（实体 wf_deployment）
 */
public class DeploymentEntityManagerImpl extends AbstractEntityManager<DeploymentEntity> implements DeploymentEntityManager {

	public DeploymentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends DeploymentEntity> getManagedEntityClass() {
		return DeploymentEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_deployment";
	}

	@Override
	public String getSelectFields() {
		// Loads the audit dates along with the four deployment fields.
		return "id,name,category,key,deploymenttime,createDate,modifyDate";
	}
}
