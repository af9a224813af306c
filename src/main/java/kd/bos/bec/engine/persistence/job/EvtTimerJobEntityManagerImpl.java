/*
 * Entity manager of evt_timerjob: rows are built as EvtTimerJobEntityImpl, read with the columns
 * of getSelectFields. Lookups go through the query builder of the parent class.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtTimerJobEntityManagerImpl extends AbstractEntityManager<EvtTimerJobEntity> implements EvtTimerJobEntityManager {

	public EvtTimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EvtTimerJobEntity> getManagedEntityClass() {
		return EvtTimerJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "evt_timerjob";
	}

	@Override
	public String getSelectFields() {
		// Every property the entity reads must be listed here, including lockOwnerId and
		// lockExpirationTime, or it comes back empty.
		return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,"
				+ "entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,"
				+ "createdate,modifydate,elementid,srcjobid,rootTraceNo,srcTraceId,bizKey,rootEventInstId";
	}

	@Override
	public List<EvtTimerJobEntity> findJobsBySubscriptionIds(Long subscriptionId, int count) {
		// At most count jobs, ordered by id, whose executionId equals the subscription id; the
		// subscription is stored in that column.
		EntityQueryBuilder<EvtTimerJobEntity> eb = createQueryBuilder().addFilter("executionId", "=", subscriptionId).setLimit(count).orderBy("id");
		return findByQueryBuilder(eb, false);
	}

}
