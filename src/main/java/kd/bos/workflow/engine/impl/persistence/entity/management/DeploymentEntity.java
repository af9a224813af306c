/*
 * Adds setters for name, category, key and deployment time to the read-only deployment view, plus
 * a flag marking new deployments.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.Deployment;

/**
 * 部署（实体 wf_deployment）：一次发布，流程定义与资源都挂在部署下
 */
public interface DeploymentEntity extends Deployment, Entity {

	void setName(String name);

	void setCategory(String category);

	void setKey(String key);

	void setDeploymentTime(Date deploymentTime);

	/**
	 * 本次命令中新建的部署（而非从库中读出的）
	 */
	boolean isNew();

	void setNew(boolean isNew);
}
