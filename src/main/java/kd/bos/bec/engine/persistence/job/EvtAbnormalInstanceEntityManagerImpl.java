/*
 * Manages abnormal event job rows of the EVT_ABNORMALINSTANCE entity and builds
 * EvtAbnormalInstanceEntityImpl objects from the columns listed in getSelectFields. Queries go
 * through the parent's query builder. insert delegates to doInsert, which defaults the root job id
 * after the parent insert.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtAbnormalInstanceEntityManagerImpl extends AbstractEntityManager<EvtAbnormalInstanceEntity>
    implements EvtAbnormalInstanceEntityManager {

    public EvtAbnormalInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EvtAbnormalInstanceEntity> getManagedEntityClass() {
        return EvtAbnormalInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EventConstants.EVT_ABNORMALINSTANCE;
    }

    /**
     * Covers the base job columns plus srcTraceId, bizKey, rootEventInstId and the
     * abnormal-instance columns that the entity's getters read.
     */
    @Override
    public String getSelectFields() {
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,"
            + "processinstanceid,processdefinitionid,retries,entityNumber,businessKey," + "operation,exceptionmessage,"
            + "duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,"
            + "rootTraceNo," + "executor,success,endTime,duration,"
            + "state,source,rootJobId,srcTraceId,bizKey,rootEventInstId";
    }

    @Override
    public List<EvtAbnormalInstanceEntity> findJobsBySubscriptionIds(Long subscriptionId, int count) {
        // The subscription id is matched against the executionId column, the same column
        // getSubscriptionId reads; results are ordered by id and at most count rows are returned.
        EntityQueryBuilder<EvtAbnormalInstanceEntity> eb =
            createQueryBuilder().addFilter("executionId", "=", subscriptionId).setLimit(count).orderBy("id");
        return findByQueryBuilder(eb, false);
    }

    @Override
    public List<EvtAbnormalInstanceEntity> findJobsByIds(List<Long> ids) {
        EntityQueryBuilder<EvtAbnormalInstanceEntity> eb = createQueryBuilder().addFilter("id", "in", ids);
        return findByQueryBuilder(eb, false);
    }

    @Override
    public void insert(EvtAbnormalInstanceEntity jobEntity, boolean fireCreateEvent) {
        doInsert(jobEntity, fireCreateEvent);
    }

    /**
     * Runs the parent insert first, then copies the entity's id into the root job id if that is
     * empty. A new entity with id 42 and no root ends up with root 42, while one already carrying
     * root 7 keeps 7. Returns true in both cases.
     */
    protected boolean doInsert(EvtAbnormalInstanceEntity jobEntity, boolean fireCreateEvent) {

        super.insert(jobEntity, fireCreateEvent);
        if (WfUtils.isEmpty(jobEntity.getRootJobId())) {
            jobEntity.setRootJobId(jobEntity.getId());
        }

        return true;
    }

}
