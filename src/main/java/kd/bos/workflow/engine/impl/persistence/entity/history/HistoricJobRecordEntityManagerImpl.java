/*
 * Turns a live job into a stored history record: copyAndInsert gets an empty entity from create(),
 * copyEntity fills it field by field from the JobEntity, and insert writes it. getEntityName and
 * getSelectFields give the base class the entity name and the columns to read.
 * getManagedEntityClass names HistoricJobRecordEntityImpl as the concrete type. The copied
 * properties match the 32 columns in the select list one-for-one, so a column added to one side
 * needs a matching change on the other.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class HistoricJobRecordEntityManagerImpl extends AbstractEntityManager<HistoricJobRecordEntity>
        implements HistoricJobRecordEntityManager {

    public HistoricJobRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricJobRecordEntity> getManagedEntityClass() {
        return HistoricJobRecordEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_historicjobrecord";
    }

    @Override
    public String getSelectFields() {
        // One comma-separated string with no spaces, split over three literals; each column here
        // has a matching setter call in copyEntity.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,"
                + "entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,"
                + "createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
    }

    /**
     * Copies every job property onto the record, including the job's own id, so the history row
     * carries the same id as the job it came from instead of a new one. Values are passed on
     * exactly as the job getters return them, and no null checks are made here.
     */
    protected void copyEntity(HistoricJobRecordEntity historicJobRecordEntity, JobEntity jobEntity) {
        historicJobRecordEntity.setId(jobEntity.getId());
        historicJobRecordEntity.setJobType(jobEntity.getJobType());
        historicJobRecordEntity.setExclusive(jobEntity.isExclusive());
        historicJobRecordEntity.setExecutionId(jobEntity.getExecutionId());
        historicJobRecordEntity.setProcessInstanceId(jobEntity.getProcessInstanceId());
        historicJobRecordEntity.setProcessDefinitionId(jobEntity.getProcessDefinitionId());
        historicJobRecordEntity.setRetries(jobEntity.getRetries());
        historicJobRecordEntity.setExceptionMessage(jobEntity.getExceptionMessage());
        historicJobRecordEntity.setDuedate(jobEntity.getDuedate());
        historicJobRecordEntity.setRepeat(jobEntity.getRepeat());
        historicJobRecordEntity.setJobHandlerType(jobEntity.getJobHandlerType());
        historicJobRecordEntity.setJobHandlerConfiguration(jobEntity.getJobHandlerConfiguration());
        historicJobRecordEntity.setCreateDate(jobEntity.getCreateDate());
        historicJobRecordEntity.setModifyDate(jobEntity.getModifyDate());
        historicJobRecordEntity.setLockExpirationTime(jobEntity.getLockExpirationTime());
        historicJobRecordEntity.setLockOwnerId(jobEntity.getLockOwnerId());
        historicJobRecordEntity.setBusinessKey(jobEntity.getBusinessKey());
        historicJobRecordEntity.setOperation(jobEntity.getOperation());
        historicJobRecordEntity.setEntityNumber(jobEntity.getEntityNumber());
        historicJobRecordEntity.setElementId(jobEntity.getElementId());
        historicJobRecordEntity.setSrcJobId(jobEntity.getSrcJobId());
        historicJobRecordEntity.setRootTraceNo(jobEntity.getRootTraceNo());
        historicJobRecordEntity.setExecutor(jobEntity.getExecutor());
        historicJobRecordEntity.setSuccess(jobEntity.isSuccess());
        historicJobRecordEntity.setEndTime(jobEntity.getEndTime());
        historicJobRecordEntity.setDuration(jobEntity.getDuration());
        historicJobRecordEntity.setState(jobEntity.getState());
        historicJobRecordEntity.setSource(jobEntity.getSource());
        historicJobRecordEntity.setRootJobId(jobEntity.getRootJobId());
        historicJobRecordEntity.setBizTraceNo(jobEntity.getBizTraceNo());
        historicJobRecordEntity.setOrgUnitId(jobEntity.getOrgUnitId());
        historicJobRecordEntity.setOrgViewId(jobEntity.getOrgViewId());
    }

    @Override
    public HistoricJobRecordEntity copyAndInsert(final JobEntity jobEntity) {
        // Fill before insert: the entity must already hold the job's id and fields when insert
        // runs, and the same populated instance is returned to the caller.
        HistoricJobRecordEntity historicJobRecordEntity = create();
        copyEntity(historicJobRecordEntity, jobEntity);
        this.insert(historicJobRecordEntity);
        return historicJobRecordEntity;
    }
}
