/*
 * Stores and queries workflow job records and picks which jobs are due to run. findJobsToExecute
 * reads a look-back window and a row limit from the config center and loads jobs whose lock has
 * expired within that window. It skips jobs whose root job holds a distributed lock, and it skips
 * received or executing jobs whose executor node is still alive. Jobs created more than a day ago
 * go to dead-letter handling, and the rest get fresh lock properties saved in one batch update.
 * Deletes lower the owning execution's job count. saveOrUpdateByVerifySql queues a guarded insert
 * or update on the job record tables.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.DeadLetterJobLastHandleCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchVerifySqlInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.SuspendJobsByProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {

    /**
     * Cache matcher that findJobsByProcessInstanceId passes to getList, keyed by the process
     * instance id.
     */
    private SuspendJobsByProcInstMatcher suspendJobMatcher = new SuspendJobsByProcInstMatcher();

    public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public JobEntityImpl create(final String dynObjTypeName) {
        return new JobEntityImpl(dynObjTypeName);
    }

    @Override
    public boolean insertJobEntity(final JobEntity timerJobEntity) {
        return this.doInsert(timerJobEntity, true);
    }

    @Override
    public void insert(final JobEntity jobEntity, final boolean fireCreateEvent) {
        this.doInsert(jobEntity, fireCreateEvent);
    }

    /**
     * Runs the base insert first, because the id is only read after it. A job with no root job id
     * becomes its own root, so later lock keys and dead-letter lookups built from rootJobId still
     * work. It always returns true.
     */
    protected boolean doInsert(final JobEntity jobEntity, final boolean fireCreateEvent) {
        super.insert(jobEntity, fireCreateEvent);
        if (WfUtils.isEmpty(jobEntity.getRootJobId())) {
            jobEntity.setRootJobId(jobEntity.getId());
        }
        return true;
    }

    /**
     * Acquisition scan. With step=2 and limit=200, it loads up to 200 created, received or
     * executing jobs whose lock expiration falls in [now - 172,800,000 ms, now], oldest first. It
     * returns only the jobs whose lock fields were updated in the batch.
     */
    @Override
    public List<JobEntity> findJobsToExecute(final Page page) {
        final List<JobEntity> result = new ArrayList<JobEntity>();
        final Date now = this.getClock().getCurrentTime();

        // 1. 增加配置中心的参数， step默认2天
        Object val = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ACQUIRESTEP);
        int step = 2;
        // A value that is not numeric keeps the default of 2 days and only logs a warning. The
        // limit below is parsed the same way.
        try {
            if (val != null) {
                step = Integer.parseInt(String.valueOf(val));
            }
        } catch (Exception e) {
            this.logger.warn("val在step类型转换时出错！原因：%s" + e.getMessage());
        }
        // limit 配置中心配置limit参数,默认值200
        val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
        int limit = 200;
        try {
            if (val != null) {
                limit = Integer.parseInt(String.valueOf(val));
            }
        } catch (Exception e) {
            this.logger.warn("val在limit类型转换时出错！原因：%s" + e.getMessage());
        }

        // The 24L factor makes the product long, so a large step does not overflow int
        // milliseconds.
        final Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);
        final List<String> param = new ArrayList<String>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());
        param.add(JobStateEnum.EXECUTING.getNumber());
        final EntityQueryBuilder<JobEntity> eb = this.createQueryBuilder().addFilter("lockExpirationTime", ">=", startTime).addFilter("lockExpirationTime", "<=", now)
                .addFilter("state", "in", param).orderBy("lockExpirationTime asc").setLimit(limit);

        final List<JobEntity> ret = this.findByQueryBuilder(eb, false);

        final List<Object[]> params = new ArrayList<Object[]>();
        if ((ret != null) && (ret.size() > 0)) {
            final List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
            for (final JobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                // The lock key is formatted with the root job id, not the job's own id, so retries
                // that share a root are all treated as in progress. getLockKey is protected, so
                // the key format can be overridden.
                final DLockInfo tmp = DLock.getLockInfo(String.format(this.getLockKey(), entity.getRootJobId()));
                if (tmp != null) {
                    // 该job正在被执行， 不需要重复发消息了
                    this.logger.debug(String.format("job[%s] 正在被执行,不会重复发送消息。", entity.getId()));
                    continue;
                }

                // Because && binds tighter than ||, a created job always passes. The executor
                // check runs, because of short-circuiting, only for received or executing jobs,
                // and they pass only when it reports their node as not alive.
                if (!JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState()) && !JobStateEnum.EXECUTING.getNumber().equals(entity.getState())
                        || this.checkJobExecutorAlive(entity, services)) {
                    try {

                        // 如果创建时间在24小时之前，就不再处理了
                        if ((entity.getCreateDate() != null) && new Date(WfUtils.now().getTime() - 24 * 60 * 60 * 1000).after(entity.getCreateDate())) {
                            final WFEngineException e = new WFEngineException(new RuntimeException(
                                    ResManager.loadKDString("底层组件异常", "EvtJobEntityManagerImpl_1", "bos-wf-engine", new Object[0])), WFErrorCode.jobUnKnowError());
                            this.moveDeadLetterJob(entity, e);
                            continue;
                        }

                        // The lock expiration time, owner and state read into params below are the
                        // values this call leaves on the entity.
                        JobUtil.setJobLockProperty(entity, this.processEngineConfiguration, this.getAsyncExecutor());
                        if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())) {

                            // 正在执行的数据，置为preexecuting，会被发出去
                            entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                        }

                        // 定时更新的内容和参数
                        params.add(new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId() });
                        result.add(entity);
                    } catch (final Exception e) {
                        this.logger.error(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]", entity.getId(),
                                WfUtils.getExceptionStacktrace(e)));
                    }
                }
            }
        }

        // The update runs only when at least one job was accepted, so an empty scan issues no SQL.
        if (!params.isEmpty()) {
            this.updateJob(params);
        }

        return result;
    }

    /**
     * Putting the mark into the cache acts as a claim. Only a caller that gets a positive count
     * runs the dead-letter command. The flag makes sure only that caller clears the mark, even
     * when the command throws. When the claim fails, the call does nothing.
     */
    protected void moveDeadLetterJob(final JobEntity entity, final WFEngineException e) {
        final String markId = String.format(LockConstants.MOVETODEADLETTERJOB, entity.getId());
        boolean flag = false;
        try {
            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                new DeadLetterJobLastHandleCmd(entity, e, false).execute(Context.getCommandContext());
            }
        } finally {
            if (flag) {
                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    protected String getLockKey() {
        return LockConstants.JOBEXECUTE;
    }

    protected void updateJob(final List<Object[]> params) {
        // 批量更新
        final JobDAO jobDao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
        jobDao.update(DBRoute.workflow.getRouteKey(), params);
    }

    /**
     * Returns true, meaning the job may be re-sent, only when the executor node recorded on the
     * job is missing from the live services. It then also drops the job's cached execute state.
     * When the node is alive, it refreshes that cache entry and returns false.
     */
    protected boolean checkJobExecutorAlive(final JobEntity entity, final List<ServiceInfo> services) {
        // 校验执行机是否存活
        boolean jobContinue = false;
        final boolean alive = WfCommonUtil.isServiceNodeAlive(services, entity.getExecutor());
        if (alive) {
            // 当前节点正在执行的 job 需要更新缓存
            this.logger.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", entity.getId()));
            WfCacheHelper.putCurrentExecuteJobState(entity.getId(), entity.getBusinessKey(), entity.getEntityNumber());
        } else {
            jobContinue = true;
            this.logger.info(String.format("job[%s] 正在执行中，原执行机已宕机，删除缓存。", entity.getId()));
            WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
        }
        return jobContinue;
    }

    @Override
    public List<JobEntity> findJobsByExecutionId(final Long executionId) {
        // Only unfinished jobs (created, received, executing) are returned. Completed and errored
        // rows are ignored.
        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("executionId", executionId).addFilter("state", "in",
                new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() });
        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(final Long processInstanceId) {
        return this.findJobsByProcessInstanceId(processInstanceId, null);
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(final Long processInstanceId, final String fields) {
        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("processInstanceId", processInstanceId).addFilter("state", "in",
                new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() });
        if (WfUtils.isNotEmpty(fields)) {
            eb.setSelectFields(fields);
        }

        return this.getList(eb, this.suspendJobMatcher, processInstanceId, true);
    }

    @Override
    public List<JobEntity> findJobByMsgTypeAndBusKey(final String[] type, final String businessKey) {
        List<JobEntity> list = new ArrayList<JobEntity>();
        if ((type != null) && (type.length > 0)) {
            final QFilter q1 = new QFilter("businessKey", "=", businessKey);
            final QFilter q2 = new QFilter("jobHandlerType", "in", type);
            final QFilter q3 = new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
                    JobStateEnum.EXECUTING.getNumber() });

            final QFilter[] q = new QFilter[] { q1, q2, q3 };
            list = this.findByQueryFilters(q);

        }
        return list;
    }

    /**
     * This overload sends the delete event with the deleted job as the entity.
     */
    @Override
    public void delete(final JobEntity jobEntity) {
        // Passing false stops the two-argument delete from firing its own event, so ENTITY_DELETED
        // is dispatched exactly once, below.
        this.delete(jobEntity, false);

        // now we know that the jobEntity is deleted, send events
        if (this.getEventDispatcher().isEnabled()) {
            this.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, jobEntity));
        }
    }

    @Override
    public void delete(final JobEntity entity, final boolean fireDeleteEvent) {
        // The job count is lowered before the base delete, and only when counting is enabled both
        // globally and for this execution. The execution is cast to CountingExecutionEntity for
        // this.
        if (WfUtils.isNotEmpty(entity.getExecutionId())) {
            if (this.isExecutionRelatedEntityCountEnabledGlobally()) {
                final CountingExecutionEntity executionEntity = (CountingExecutionEntity) this.getExecutionEntityManager().findById(entity.getExecutionId());
                if (this.isExecutionRelatedEntityCountEnabled(executionEntity)) {
                    executionEntity.setJobCount(executionEntity.getJobCount() - 1);
                }
            }
        }

        super.delete(entity, fireDeleteEvent);
    }

    /**
     * An execution id that no longer resolves to an execution is ignored rather than raising an
     * error.
     */
    protected void removeExecutionLink(final JobEntity jobEntity) {
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            final ExecutionEntity execution = this.getExecutionEntityManager().findById(jobEntity.getExecutionId());
            if (execution != null) {
                execution.getJobs().remove(jobEntity);
            }
        }
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    /**
     * This is the default column list used by findJobsByProcInstId and the business-key lookups
     * when the caller passes no fields.
     */
    @Override
    public String getSelectFields() {
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
    }

    @Override
    public JobEntity findLastestJobByRootJobId(final Long rootJobId) {
        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("rootJobId", rootJobId).orderBy("createDate desc");
        final List<JobEntity> list = this.findByQueryBuilder(eb);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public void deleteJobByBusinessKey(final String businessKey) {
        final QFilter[] filters = { new QFilter("businessKey", "=", businessKey) };

        this.deleteByFilters(filters);
    }

    @Override
    public List<JobEntity> findJobsByProcInstId(final Long procInstId, final String fields) {
        final EntityQueryBuilder<JobEntity> queryBuilder = this.createQueryBuilder();

        queryBuilder.addFilter("processInstanceId", procInstId);
        queryBuilder.addFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() });
        queryBuilder.setSelectFields(WfUtils.isNotEmpty(fields) ? fields : this.getSelectFields());
        return this.findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<JobEntity> findJobsByBusinessKey(final String businessKey, final String fields) {

        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("businessKey", businessKey)
                .addFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() })
                .setSelectFields(WfUtils.isEmpty(fields) ? this.getSelectFields() : fields);
        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findJobsByBusinessKeys(final List<String> businessKeys, final String fields) {
        final EntityQueryBuilder eb = this.createQueryBuilder().addFilter("businessKey", "in", businessKeys.toArray(new String[businessKeys.size()]))
                .addFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() })
                .setSelectFields(WfUtils.isEmpty(fields) ? this.getSelectFields() : fields);
        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findFinshedJobsByBusinessKeys(final List<String> businessKeys) {
        final EntityQueryBuilder<JobEntity> eb = this.createQueryBuilder().addFilter("businessKey", "in", businessKeys).addFilter("state", "in",
                new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() });
        return this.findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(final List<String> entityNumbers, final List<String> businessKeys) {
        final EntityQueryBuilder<JobEntity> eb = this.createQueryBuilder().addFilter("businessKey", "in", businessKeys)
                .addFilter("state", "in", new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() })
                .addFilter("entityNumber", "in", entityNumbers).addFilter("jobHandlerType", "!=", "delay-broadcast").orderBy("id asc");
        return this.findByQueryBuilder(eb);
    }

    // 保存或更新verifySql
    @Override
    public void saveOrUpdateByVerifySql(final ExecuteJob job, final boolean ifWillInsert) {
        String sql = null;
        String tableName = "t_wf_jobrecord";
        String tableName1 = "t_wf_deadletterjob";

        // Task message and task timer jobs use the task record and task dead-letter tables. Every
        // other job type uses the general tables.
        if (job.getJobType().equals(JobEntityImpl.JOB_TYPE_TASK_MESSAGE) || job.getJobType().equals(JobEntityImpl.JOB_TYPE_TASK_TIMER)) {
            tableName = "t_wf_taskjobrecord";
        	tableName1 = "t_wf_taskdeadletterjob";
        }

        List<Object[]> params = new ArrayList<>(1);
        if (ifWillInsert) {
            // There are 32 column placeholders, plus two fid guards. The row is skipped when the
            // id already exists in the record table or in the matching dead-letter table, so
            // running it again does not duplicate a job.
            sql = "insert into " + tableName + "(fid, ftype, flockexptime, flockownerid, fexclusive, fexecutionid, fprocessinstanceid, " +
                    "fprocdefid, fretries, fduedate, frepeat, fhandlertype, fbusinesskey, foperation, fentitynumber, felementid, fcreatedate, " +
                    "fmodifydate, fsrcjobid, froottraceno, fexecutor, fsuccess, fendtime, fduration, fstate, fsource, frootjobid, fexceptionmsg, " +
                    "fhandlercfg, fbiztraceno, forgunitid, forgviewid)" +
                    "select ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? where not exists (select 1 from " + tableName + " where fid = ?)" +
                    " and not exists (select 1 from " + tableName1 + " where fid = ?)";
            // Null strings become a single space and null longs become 0. Booleans are stored as
            // the chars '1' and '0', and fendtime is the engine clock's current time. The job id
            // appears three times: as fid and as each guard value.
            params.add(new Object[]{job.getId(), defultString(job.getJobType()), job.getLockExpirationTime(), defultString(job.getLockOwnerId()),
                    job.isExclusive() ? '1' : '0', defultLong(job.getExecutionId()), defultLong(job.getProcessInstanceId()), defultLong(job.getProcessDefinitionId()),
                    job.getRetries(), job.getDuedate(), defultString(job.getRepeat()), defultString(job.getJobHandlerType()),
                    defultString(job.getBusinessKey()), defultString(job.getOperation()), defultString(job.getEntityNumber()), defultString(job.getElementId()),
                    job.getCreateDate(), job.getModifyDate(), defultLong(Long.valueOf(job.getSrcJobId())), defultString(job.getRootTraceNo()), defultString(job.getExecutor()),
                    job.isSuccess() ? '1' : '0', Context.getProcessEngineConfiguration().getClock().getCurrentTime(), defultLong(Long.valueOf(job.getDuration())),
                    defultString(job.getState()), defultString(job.getSource()), defultLong(((JobEntity)job).getRootJobId()), job.getExceptionMessage(),
                    job.getJobHandlerConfiguration(), defultString(job.getBizTraceNo()),
                    defultLong(((JobEntity)job).getOrgUnitId()), defultString(((JobEntity)job).getOrgViewId()), job.getId(), job.getId()});
        } else {
            // The fstate guard uses the stored codes of CREATED, PREEXECUTING and EXECUTING. A
            // record already completed or errored is therefore never overwritten.
            sql = "update " + tableName + " set fstate = ?,fexceptionmsg = ?,fendtime = ?,fduration = ?,fexclusive = ?,forgunitid = ?," +
                    "forgviewid = ?,fbiztraceno = ?,fretries = ?,fsuccess = ? where fid = ? and fstate in ('created','received','executing')";
            params.add(new Object[]{defultString(job.getState()), defultString(job.getExceptionMessage()), Context.getProcessEngineConfiguration().getClock().getCurrentTime(),
                    defultLong(Long.valueOf(job.getDuration())), job.isExclusive() ? '1' : '0', defultLong(((JobEntity)job).getOrgUnitId()),
                    defultString(((JobEntity)job).getOrgViewId()), defultString(job.getBizTraceNo()), job.getRetries(), job.isSuccess() ? '1' : '0', job.getId()});
        }

        // The statement is queued on the current DbSqlSession together with the job class and id,
        // not executed here. ENTITY_UPDATED is then dispatched for both the insert and the update
        // path.
        getDbSqlSession().addVerifySqlInfos(new BatchVerifySqlInfo(sql, params, 1, !ifWillInsert, job.getClass(), job.getId()));
        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, job));
        }



    }

    /**
     * Maps null to 0L, so numeric columns in the queued SQL get a value.
     */
    private Long defultLong(final Long inputLong) {
        if (inputLong == null) {
            return 0L;
        } else {
            return inputLong;
        }
    }

    /**
     * Maps null to a single space, not an empty string, for the string columns of the queued SQL.
     */
    private String defultString(String inputString) {
        if (inputString == null) {
            return " ";
        } else {
            return inputString;
        }
    }



}
