/*
 * Navigation-node persistence contract: the generic entity manager plus a lookup of all nodes
 * belonging to one user id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {
    List<TaskCenterNavigationEntity> getNavigationByUserid(long userId);
}
