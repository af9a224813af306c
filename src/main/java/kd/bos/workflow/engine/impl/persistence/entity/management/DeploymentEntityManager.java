package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 部署的管理类
 */
public interface DeploymentEntityManager extends EntityManager<DeploymentEntity> {
}
