/*
 * Manager contract for history event jobs, looked up by source trace id or by root event instance
 * id.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtHiJobEntityManager extends EntityManager<EvtJobEntity> {

	
	/**
	 * 根据根追踪号查找历史事件作业
	 * @param srcTraceId
	 * @return
	 */
	public EvtJobEntity findHiJobByTraceId(String srcTraceId);

	public List<EvtJobEntity> findHiJobByRootEvtInstIds(Long firstEvtInstId);
	
}
