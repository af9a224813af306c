/*
 * Builds failed-job records from dead-letter jobs, timer jobs and plain jobs, taking the data
 * either from their entity objects or from query rows, and turns a failed record back into a job.
 * Each create path fills a fresh entity from create(), wraps the source exception text in a
 * localized template that names the stage that failed, and passes the entity to insertFailedJob.
 * insertFailedJob inserts only when no record with that id exists, and it logs errors instead of
 * rethrowing them. The timer and job paths read the element name from the BPMN model and take the
 * subject and names from the running or historic process instance, while the dead-letter entity
 * path copies them from the job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Entity manager for failed-job records; besides the engine configuration passed to the base
 * class, it holds only static column-name constants.
 */
public class FailedJobEntityManagerImpl extends AbstractEntityManager<FailedJobEntity> implements FailedJobEntityManager {

    /**
     * Upper-case column names that the Row-based create methods read; only the business trace
     * number column is private, and the rest are public.
     */
    private static final String FBIZTRACENO = "FBIZTRACENO";
    public static final String FBUSINESSKEY = "FBUSINESSKEY";
    public static final String FEXECUTIONID = "FEXECUTIONID";
    public static final String FPROCESSINSTANCEID = "FPROCESSINSTANCEID";
    public static final String FPROCDEFID = "FPROCDEFID";
    public static final String FELEMENTID = "FELEMENTID";
    public static final String FOPERATION = "FOPERATION";
    public static final String FENTITYNUMBER = "FENTITYNUMBER";
    public static final String FTYPE = "FTYPE";
    public static final String FHANDLERTYPE = "FHANDLERTYPE";
    public static final String FHANDLERCFG = "FHANDLERCFG";
    public static final String FROOTTRACENO = "FROOTTRACENO";
    public static final String FEXCEPTIONMSG = "FEXCEPTIONMSG";
    public static final String FCREATEDATE = "FCREATEDATE";

    public FailedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Declares FailedJobEntityImpl as the concrete class this manager handles.
     */
    @Override
    public Class<? extends FailedJobEntity> getManagedEntityClass() {
        return FailedJobEntityImpl.class;
    }

    /**
     * Comma-separated property names selected for failed-job records, given in lower case as
     * entity properties rather than as the upper-case row columns used below.
     */
    @Override
    public String getSelectFields() {
        return "id, jobtype, executionid, processinstanceid, processdefinitionid, occurrencetime, jobhandlertype, jobhandlerconfiguration, modifydate, operation, elementid, elementname, subject, entrabillname, keyversion, errortype, roottraceno, errorcode, exceptionstackmessage, exceptionmessage, entitynumber, businesskey, createdate, solution, retries, channeltype, biztraceno";
    }

    /**
     * 根据死信作业获取异常
     */
    private FailedJobEntity getFailedJobFromDeadLetterJob(DeadLetterJobEntity deadJob) {
        // Copies the dead-letter job field by field and keeps its id, so the failed record shares
        // the job's id and insertFailedJob can see that the record already exists. The element
        // name, subject and keyversion are taken as stored, not looked up again.
        FailedJobEntity failedJob = create();
        failedJob.setId(deadJob.getId());
        failedJob.setBusinessKey(deadJob.getBusinessKey());
        failedJob.setExecutionId(deadJob.getExecutionId());
        failedJob.setProcessInstanceId(deadJob.getProcessInstanceId());
        failedJob.setProcessDefinitionId(deadJob.getProcessDefinitionId());
        failedJob.setSubject(deadJob.getSubject());
        failedJob.setElementId(deadJob.getElementId());
        failedJob.setElementName(deadJob.getElementName());
        failedJob.setKeyversion(deadJob.getKeyversion());
        failedJob.setOperation(deadJob.getOperation());
        String entityNumber = deadJob.getEntityNumber();
        failedJob.setEntityNumber(entityNumber);
        // The bill name comes from the entity number through WfUtils, not from the job.
        failedJob.setEntrabillname(WfUtils.getEntityNameProperty(entityNumber, null));
        failedJob.setJobType(deadJob.getJobType());
        failedJob.setJobHandlerType(deadJob.getJobHandlerType());
        failedJob.setJobHandlerConfiguration(deadJob.getJobHandlerConfiguration());
        failedJob.setSolution(deadJob.getSolution());
        failedJob.setErrorCode(deadJob.getErrorCode());
        failedJob.setErrorType(deadJob.getErrorType());
        failedJob.setRootTraceNo(deadJob.getRootTraceNo());
        // “异常时”异常，详情：{0}。
        failedJob.setExceptionMessage(String.format(ResManager.loadKDString("“异常时”异常，详情：%s。", "FailedJobEntityManagerImpl_1", "bos-wf-engine", new Object[0]),
            deadJob.getExceptionMessage()));
        // The message set just above puts the job's text into the localized template: with the
        // default text and a message of timeout it reads “异常时”异常，详情：timeout。, and a null message
        // is printed as null by String.format.
        failedJob.setExceptionStackMessage(deadJob.getExceptionStackMessage());
        // Occurrence time is the dead-letter job's creation date, not the time this record is
        // built.
        failedJob.setOccurrenceTime(deadJob.getCreateDate());
        failedJob.setBizTraceNo(deadJob.getBizTraceNo());
        return failedJob;
    }

    /**
     * 根据死信作业创建异常记录
     */
    @Override
    public FailedJobEntity createFailedJobByDeadLetterJob(DeadLetterJobEntity deadJob) {
        logger.debug("createFailedJobByDeadLetterJob...");
        // Builds, then inserts; the entity is returned even when the insert is skipped as a
        // duplicate or fails and is only logged.
        FailedJobEntity failedJob = getFailedJobFromDeadLetterJob(deadJob);
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 根据查询数据创建异常记录
     */
    @Override
    public FailedJobEntity createFailedJobByDeadLetterJob(Row row) {
        // Same mapping as the dead-letter entity path, but read from a row by upper-case column
        // names; FID becomes the record id.
        FailedJobEntity failedJob = create();
        failedJob.setId(row.getLong("FID"));
        failedJob.setBusinessKey(row.getString(FBUSINESSKEY));
        failedJob.setExecutionId(row.getLong(FEXECUTIONID));
        Long processInstanceId = row.getLong(FPROCESSINSTANCEID);
        failedJob.setProcessInstanceId(processInstanceId);
        failedJob.setProcessDefinitionId(row.getLong(FPROCDEFID));
        // Subject and process name (FNAME, stored as keyversion) come from the row as plain
        // strings and are wrapped as LocaleString.
        failedJob.setSubject(new LocaleString(row.getString("FSUBJECT")));
        String elementId = row.getString(FELEMENTID);
        failedJob.setElementId(elementId);
        String elementName = row.getString("FELEMENTNAME");
        // Unlike the entity path, the element name is looked up again in its multi-language form,
        // and FELEMENTNAME is the fallback.
        setElementName(failedJob, elementId, processInstanceId, elementName);
        failedJob.setKeyversion(new LocaleString(row.getString("FNAME")));
        failedJob.setOperation(row.getString(FOPERATION));
        String entityNumber = row.getString(FENTITYNUMBER);
        failedJob.setEntityNumber(entityNumber);
        failedJob.setEntrabillname(WfUtils.getEntityNameProperty(entityNumber, null));
        failedJob.setJobType(row.getString(FTYPE));
        failedJob.setJobHandlerType(row.getString(FHANDLERTYPE));
        failedJob.setJobHandlerConfiguration(row.getString(FHANDLERCFG));
        failedJob.setSolution(row.getString("FSOLUTION"));
        failedJob.setErrorCode(row.getString("FERRORCODE"));
        failedJob.setErrorType(row.getString("FERRORTYPE"));
        failedJob.setRootTraceNo(row.getString(FROOTTRACENO));
        // “异常时”异常，详情：{0}。
        failedJob.setExceptionMessage(String.format(ResManager.loadKDString("“异常时”异常，详情：%s。", "FailedJobEntityManagerImpl_1", "bos-wf-engine", new Object[0]),
            row.getString(FEXCEPTIONMSG)));
        failedJob.setExceptionStackMessage(row.getString("FEXCEPTIONSTACKMSG"));
        failedJob.setOccurrenceTime(row.getDate(FCREATEDATE));
        failedJob.setBizTraceNo(row.getString(FBIZTRACENO));
        // Inserts only if no record with this FID exists; a failure is logged and the built entity
        // is still returned.
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 创建异常记录时，根据elementId重新获取节点的多语言名称，取不到时使用传入的名称
     */
    private void setElementName(FailedJobEntity failedJob, String elementId, Long processInstanceId, String elementName) {
        // The multi-language key built from the element id is resolved against the process
        // instance, with the plain name passed along.
        String multiKey = BpmnModelUtil.getActivityNameMultiKey(elementId);
        ILocaleString localeName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, elementName);
        // An empty lookup result falls back to the plain name wrapped as a single LocaleString, so
        // the record still gets a name.
        if (WfUtils.isEmpty(localeName)) {
            localeName = new LocaleString(elementName);
        }
        failedJob.setElementName(localeName);
    }

    /**
     * 根据定时作业获取异常
     */
    private FailedJobEntity getFailedJobFromTimerJob(TimerJobEntity timerJob) {
        // Loads the BPMN model for the timer job's definition and instance; the element name is
        // read from the flow element that the model returns for the job's element id.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(timerJob.getProcessDefinitionId(), timerJob.getProcessInstanceId());

        FailedJobEntity failedJob = create();
        // The timer job's id is kept as the record id, as on the dead-letter path.
        failedJob.setId(timerJob.getId());
        failedJob.setBusinessKey(timerJob.getBusinessKey());
        failedJob.setExecutionId(timerJob.getExecutionId());
        Long processInstanceId = timerJob.getProcessInstanceId();
        failedJob.setProcessInstanceId(processInstanceId);
        failedJob.setProcessDefinitionId(timerJob.getProcessDefinitionId());

        String elementId = timerJob.getElementId();
        failedJob.setElementId(elementId);
        String elementName = model.getFlowElement(timerJob.getElementId()).getName();
        setElementName(failedJob, elementId, processInstanceId, elementName);

        failedJob.setOperation(timerJob.getOperation());
        failedJob.setEntityNumber(timerJob.getEntityNumber());
        // Subject, process name and bill name come from the process instance rather than from the
        // job.
        setSubjectAndNames(failedJob, timerJob.getProcessInstanceId());
        failedJob.setJobType(timerJob.getJobType());
        failedJob.setJobHandlerType(timerJob.getJobHandlerType());
        failedJob.setJobHandlerConfiguration(timerJob.getJobHandlerConfiguration());
        // This path does not set solution, error code, error type or stack text.
        failedJob.setRootTraceNo(timerJob.getRootTraceNo());
        // 重试时异常，详情：{0}。
        failedJob.setExceptionMessage(String.format(ResManager.loadKDString("重试时异常，详情：%s。", "FailedJobEntityManagerImpl_2", "bos-wf-engine", new Object[0]), timerJob.getExceptionMessage()));
        // The message above uses the retry template; for example, a message of timeout gives
        // 重试时异常，详情：timeout。 with the default text.
        failedJob.setOccurrenceTime(timerJob.getCreateDate());
        failedJob.setBizTraceNo(timerJob.getBizTraceNo());
        return failedJob;
    }

    /**
     * 根据定时作业创建异常记录
     */
    @Override
    public FailedJobEntity createFailedJobByTimerJob(TimerJobEntity timerJob) {
        logger.debug("createFailedJobByTimerJob...");
        // Builds, then inserts; the entity is returned even if the insert was skipped or failed.
        FailedJobEntity failedJob = getFailedJobFromTimerJob(timerJob);
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 根据查询行创建异常记录
     */
    @Override
    public FailedJobEntity createFailedJobByTimerJob(Row row) {
        // Row counterpart of the timer-job path: FID is the id, the element name comes from the
        // BPMN model of FPROCDEFID and FPROCESSINSTANCEID, and the names come from the process
        // instance.
        FailedJobEntity failedJob = create();
        failedJob.setId(row.getLong("FID"));
        failedJob.setBusinessKey(row.getString(FBUSINESSKEY));
        failedJob.setExecutionId(row.getLong(FEXECUTIONID));
        Long procInstId = row.getLong(FPROCESSINSTANCEID);
        Long procDefId = row.getLong(FPROCDEFID);
        failedJob.setProcessInstanceId(procInstId);
        failedJob.setProcessDefinitionId(procDefId);

        String elementId = row.getString(FELEMENTID);
        failedJob.setElementId(elementId);
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(procDefId, procInstId);
        // FELEMENTID is read a second time here; it holds the same value as elementId.
        String elementName = model.getFlowElement(row.getString(FELEMENTID)).getName();
        setElementName(failedJob, elementId, procInstId, elementName);

        failedJob.setOperation(row.getString(FOPERATION));
        failedJob.setEntityNumber(row.getString(FENTITYNUMBER));
        setSubjectAndNames(failedJob, procInstId);
        failedJob.setJobType(row.getString(FTYPE));
        failedJob.setJobHandlerType(row.getString(FHANDLERTYPE));
        failedJob.setJobHandlerConfiguration(row.getString(FHANDLERCFG));
        failedJob.setRootTraceNo(row.getString(FROOTTRACENO));
        // 重试时异常，详情：{0}。
        failedJob.setExceptionMessage(String.format(ResManager.loadKDString("重试时异常，详情：%s。", "FailedJobEntityManagerImpl_2", "bos-wf-engine", new Object[0]),
            row.getString(FEXCEPTIONMSG)));
        failedJob.setOccurrenceTime(row.getDate(FCREATEDATE));
        failedJob.setBizTraceNo(row.getString(FBIZTRACENO));
        // Inserts only when no record with FID exists; errors are logged, not thrown.
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 如果异常记录不存在，则插入
     */
    private void insertFailedJob(FailedJobEntity failedJob) {
        try {
            // The existence check by id means repeated create calls for the same source id leave
            // one stored record; each later call still returns a newly built entity that was not
            // inserted.
            if (!exist(failedJob.getId())) {
                insert(failedJob);
            }
        } catch (Exception e) {
            // Any exception from the check or the insert is logged with its stack trace and
            // swallowed, so callers never see a creation failure.
            logger.error(String.format("创建或新增异常待办失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 根据作业实例获取异常。
     */
    @Deprecated
    private FailedJobEntity getFailedJobFromJobEntity(JobEntity jobEntity) {

        // Mirrors the timer-job path except for the id, which is taken from the root job id.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(jobEntity.getProcessDefinitionId(), jobEntity.getProcessInstanceId());

        FailedJobEntity failedJob = create();
        // Jobs that share a root job id map to one failed record, and insertFailedJob keeps only
        // the first.
        failedJob.setId(jobEntity.getRootJobId());
        failedJob.setBusinessKey(jobEntity.getBusinessKey());
        failedJob.setExecutionId(jobEntity.getExecutionId());
        Long processInstanceId = jobEntity.getProcessInstanceId();
        failedJob.setProcessInstanceId(processInstanceId);
        failedJob.setProcessDefinitionId(jobEntity.getProcessDefinitionId());

        String elementId = jobEntity.getElementId();
        failedJob.setElementId(elementId);
        String elementName = model.getFlowElement(jobEntity.getElementId()).getName();
        setElementName(failedJob, elementId, processInstanceId, elementName);

        failedJob.setOperation(jobEntity.getOperation());
        failedJob.setEntityNumber(jobEntity.getEntityNumber());
        setSubjectAndNames(failedJob, jobEntity.getProcessInstanceId());
        failedJob.setJobType(jobEntity.getJobType());
        failedJob.setJobHandlerType(jobEntity.getJobHandlerType());
        failedJob.setJobHandlerConfiguration(jobEntity.getJobHandlerConfiguration());
        failedJob.setRootTraceNo(jobEntity.getRootTraceNo());
        // 执行时创建，状态： {0}，异常信息： {1}。
        failedJob.setExceptionMessage(
            String.format(ResManager.loadKDString("执行时创建，状态：%1$s，异常信息：%2$s。", "FailedJobEntityManagerImpl_3", "bos-wf-engine", new Object[0]),
                jobEntity.getState(), jobEntity.getExceptionMessage()));
        // The message above fills two positional arguments, state and then exception text; for
        // example, state 3 and timeout give 执行时创建，状态：3，异常信息：timeout。 with the default text.
        failedJob.setOccurrenceTime(jobEntity.getCreateDate());
        failedJob.setBizTraceNo(jobEntity.getBizTraceNo());
        return failedJob;
    }

    private void setSubjectAndNames(FailedJobEntity failedJob, Long procInstId) {
        ILocaleString subject = null, name = null, entraBillName = null;
        // The process instance id is used to find a runtime execution; if none is found, the
        // historic process instance with that id is read without a null check, so one of the two
        // must exist.
        ExecutionEntity execution = getExecutionEntityManager().findById(procInstId);
        if (execution != null) {
            subject = execution.getSubject();
            name = execution.getName();
            entraBillName = execution.getEntraBillName();
        } else {
            HistoricProcessInstanceEntity procInst = getHistoricProcessInstanceEntityManager().findById(procInstId);
            subject = procInst.getSubject();
            name = procInst.getName();
            entraBillName = procInst.getEntraBillName();
        }
        failedJob.setSubject(subject);
        // The process name is stored in the keyversion field.
        failedJob.setKeyversion(name);
        failedJob.setEntrabillname(entraBillName);
    }

    /**
     * 根据作业实例创建异常记录。
     */
    @Override
    @Deprecated
    public FailedJobEntity createFailedJobByJobEntity(JobEntity jobEntity) {
        logger.debug("createFailedJobByJobEntity...");
        // Builds, then inserts; the entity is returned whether or not the insert happened.
        FailedJobEntity failedJob = getFailedJobFromJobEntity(jobEntity);
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 根据查询代办数值创建异常待办。
     */
    @Override
    @Deprecated
    public FailedJobEntity createFailedJobByJobEntity(Row row) {
        FailedJobEntity failedJob = create();
        // The id comes from FROOTJOBID, not FID, matching the deprecated entity path; the state in
        // the message comes from FSTATE.
        failedJob.setId(row.getLong("FROOTJOBID"));
        failedJob.setBusinessKey(row.getString(FBUSINESSKEY));
        failedJob.setExecutionId(row.getLong(FEXECUTIONID));
        Long procInstId = row.getLong(FPROCESSINSTANCEID);
        Long procDefId = row.getLong(FPROCDEFID);
        failedJob.setProcessInstanceId(procInstId);
        failedJob.setProcessDefinitionId(procDefId);

        String elementId = row.getString(FELEMENTID);
        failedJob.setElementId(elementId);
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(procDefId, procInstId);
        String elementName = model.getFlowElement(elementId).getName();
        setElementName(failedJob, elementId, procInstId, elementName);

        failedJob.setOperation(row.getString(FOPERATION));
        failedJob.setEntityNumber(row.getString(FENTITYNUMBER));
        setSubjectAndNames(failedJob, procInstId);
        failedJob.setJobType(row.getString(FTYPE));
        failedJob.setJobHandlerType(row.getString(FHANDLERTYPE));
        failedJob.setJobHandlerConfiguration(row.getString(FHANDLERCFG));
        failedJob.setRootTraceNo(row.getString(FROOTTRACENO));
        // 执行时创建，状态： {0}，异常信息： {1}。
        failedJob.setExceptionMessage(
            String.format(ResManager.loadKDString("执行时创建，状态：%1$s，异常信息：%2$s。", "FailedJobEntityManagerImpl_3", "bos-wf-engine", new Object[0]),
                row.getString("FSTATE"), row.getString(FEXCEPTIONMSG)));
        failedJob.setOccurrenceTime(row.getDate(FCREATEDATE));
        failedJob.setBizTraceNo(row.getString(FBIZTRACENO));
        insertFailedJob(failedJob);
        return failedJob;
    }

    /**
     * 根据异常记录生成作业
     */
    @Override
    public JobEntity getJobEntityFromFailedJob(Long id) {
        // Loads the stored failed record by id and converts it with the overload below.
        FailedJobEntity failedJob = this.findById(id);
        return this.getJobEntityFromFailedJob(failedJob);
    }

    /**
     * 根据异常记录生成作业
     */
    @Override
    public JobEntity getJobEntityFromFailedJob(FailedJobEntity failedJob) {
        logger.debug("getJobEntityFromFailedJob...");
        // Builds a new job from the failed record; the job is not inserted here.
        JobEntity jobEntity = getJobEntityManager().create();
        jobEntity.setJobType(failedJob.getJobType());
        // Retries come from the stored record, since none of the create methods in this class set
        // them.
        jobEntity.setRetries(failedJob.getRetries());
        jobEntity.setExecutionId(failedJob.getExecutionId());
        jobEntity.setProcessInstanceId(failedJob.getProcessInstanceId());
        jobEntity.setProcessDefinitionId(failedJob.getProcessDefinitionId());
        // The rebuilt job is always non-exclusive.
        jobEntity.setExclusive(false);
        jobEntity.setBusinessKey(failedJob.getBusinessKey());
        jobEntity.setEntityNumber(failedJob.getEntityNumber());
        jobEntity.setJobHandlerType(failedJob.getJobHandlerType());
        jobEntity.setElementId(failedJob.getElementId());
        jobEntity.setJobHandlerConfiguration(failedJob.getJobHandlerConfiguration());
        // The job reuses the failed record's id, which on the timer and dead-letter paths was the
        // source job's id; for example, failed record 1001 yields job 1001.
        jobEntity.setId(failedJob.getId());
        return jobEntity;
    }

}
