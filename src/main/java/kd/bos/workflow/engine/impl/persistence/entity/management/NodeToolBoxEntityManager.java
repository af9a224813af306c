package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 复用工具箱
 *
 */
public interface NodeToolBoxEntityManager  extends EntityManager<NodeToolBoxEntity> {

}
