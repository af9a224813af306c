/*
 * Reuses the event job manager's behaviour against the EVT_HIJOB entity, producing
 * EvtHiJobEntityImpl objects and adding two history lookups.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

public class EvtHiJobEntityManagerImpl extends EvtJobEntityManagerImpl implements EvtHiJobEntityManager {

	public EvtHiJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
	public String getEntityName() {
		return EventConstants.EVT_HIJOB;
	}
	
	@Override
	public Class<? extends EvtJobEntity> getManagedEntityClass() {
		return EvtHiJobEntityImpl.class;
	}
	
	/**
	 * Returns every history job whose rootEventInstId equals the argument, with no limit or
	 * ordering.
	 */
	@Override
	public List<EvtJobEntity> findHiJobByRootEvtInstIds(Long firstEvtInstId) {
		EntityQueryBuilder<EvtJobEntity> eb = createQueryBuilder().addFilter("rootEventInstId", "=", firstEvtInstId);
		return findByQueryBuilder(eb, false);
	}
	
	@Override
	public EvtJobEntity findHiJobByTraceId(String srcTraceId) {
		// The srcTraceId argument is matched against the rootTraceNo column, not the srcTraceId
		// column. The query is capped at one row, and the method returns that row or null when
		// none matches.
		EntityQueryBuilder<EvtJobEntity> eb = createQueryBuilder().addFilter("rootTraceNo", "=", srcTraceId).setLimit(1);
		List<EvtJobEntity> ret = findByQueryBuilder(eb, false);
		if(!ret.isEmpty()){
			return ret.get(0);
		}
		return null;
	}

}
