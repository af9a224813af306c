/*
 * Entity manager contract for change log records, adding nothing beyond EntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface BaseChangeLogsEntityManager extends EntityManager<BaseChangeLogsEntity> {
	
}
