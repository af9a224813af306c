package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 死信事件实例
 */
public interface EvtDeadLetterJobEntityManager  extends EntityManager<EvtDeadLetterJobEntity> {
 	
	
}
