package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 定时事件作业
 */
public interface EvtTimerJobEntityManager extends EntityManager<EvtTimerJobEntity> {

	/**
	 * 某个事件订阅（记在 executionId 上）的定时作业，按 id 取前 count 条
	 */
	List<EvtTimerJobEntity> findJobsBySubscriptionIds(Long subscriptionId, int count);

}
