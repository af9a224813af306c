/*
 * Runs one asynchronous workflow job as a command. It first checks the job's state, then the local
 * job store's copy when one exists, and from that either skips the job or runs it through the job
 * manager. When a skipped job is already completed or errored, the code syncs its local copy's
 * state, registers a finish notification for when the context closes, and clears business-key
 * caches. Each skip is reported as a JOB_EXECUTION_SUCCESS event with the reason, when the
 * dispatcher is enabled. Before a run, the job is re-read through a strategy chosen by its source
 * and type and is marked executing. Afterwards it is recorded as completed, counted as a success
 * indicator and announced by event.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WfJobException;
import kd.bos.workflow.service.WfTraceType;

public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);

    /**
     * Id of the job, set by both constructors. Only the ExecuteJob constructor also sets job, and
     * execute does nothing but log a warning when job is null.
     */
    protected Long jobId;

    protected ExecuteJob job;

    /**
     * Read once from configuration at construction. When true, executeJob saves the completed job
     * through saveOrUpdateByVerifySql and returns before looking up the local copy. It stays false
     * when the id-only constructor is used.
     */
    protected boolean saveByVerifySql;

    public ExecuteAsyncJobCmd(Long jobId){
        this.jobId = jobId;
    }

    public ExecuteAsyncJobCmd(ExecuteJob job) {
        this.job = job;
        this.jobId = job.getId();
        this.saveByVerifySql = !WfConfigurationUtil.notSaveByVerifySql();
    }

    /**
     * Returns null on every path. The outcome is recorded on the job entities and in dispatched
     * events, not in the return value.
     */
    public Object execute(final CommandContext commandContext) {
        if (job != null) {
            // canExecute may insert the job into the local store the first time it sees it, and it
            // signals this with willInsert.
            MsgStatus info = canExecute(job, commandContext);
            if (!info.canExecute()) {
                log.info(String.format("job[%s] is not sutiable for executing because of [%s]", job.getId(), info.getMsg()));
                // A finished result means the job was already processed. A local copy still in
                // created or preexecuting state is given that result (completed or errored) and
                // saved, so both records agree.
                if (info.isFinished()) {
                    commandContext.addCloseListener(new JobFinishNotification(job));
                    ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
                    ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), false);
                    String state = localJob == null ? "" : localJob.getState();
                    if (localJob != null && (JobStateEnum.CREATED.getNumber().equals(state)
                            || JobStateEnum.PREEXECUTING.getNumber().equals(state))) {
                        localJob.setState(info.getResult());
                        commandContext.getExecuteJobManager().saveOrUpdate(localJob);
                    }
                    log.info(String.format("消息[%s]已经被处理,原因[%s]！", job.getId(), info.getMsg()));
                    // 当流程实例结束， 删除业务主键与主数据对应关系缓存
                    removeBusinesskeyAndEntityCache(commandContext);
                } else if (info.isExecuting()) {
                    log.info(String.format("消息[%s]正在被执行，正常情况下不会走到这里.", job.getId()));
                }
                // Every kind of skip is sent with the JOB_EXECUTION_SUCCESS event type, including
                // executing, unknown and any other state that is neither executable nor finished.
                // The reason is formatted into the event text.
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration()
                            .getEventDispatcher().dispatchEvent(
                                    ActivitiEventBuilder.createAsyncMessageEvent(
                                            ActivitiEventType.JOB_EXECUTION_SUCCESS,
                                            job.getJobHandlerType(),
                                            String.format(ResManager.loadKDString("job[%1$s]目前无法处理，原因[%2$s]", "ExecuteAsyncJobCmd_1", "bos-wf-engine",
                                                    new Object[0]), job.getId(), info.getMsg()),
                                            job));
                }
                return null;
            }else {
                log.info(String.format("job[%s] is sutiable for executing because of [%s]", job.getId(), info.getMsg()));
                // Trace info records whether this run updates an existing local row. It is false
                // when canExecute has just inserted the job.
                WfTraceType.WfTraceJobInfo jobInfo = WfTraceType.getOrCreate().getJobInfo();
                if (jobInfo != null) {
                    jobInfo.setIsUpdate(!info.isWillInsert());
                }
            }
            executeJob(commandContext, info.isWillInsert());
        } else {
            log.warn("ExecuteAsyncJobCmd Job is null!");
        }
        return null;
    }


    /**
     * 执行作业。
     *
     * @param commandContext
     */
    private void executeJob(final CommandContext commandContext, boolean ifWillInsert) {
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
        ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());

        // With no strategy for this source and type, the re-check and the executing-state update
        // are skipped and the job runs directly.
        if (strategy != null) {
            // 再验证一次,是否存在 如果库没有 查询是否是移动到重试表的
            ExecuteJob reQueryJob = strategy.findJob(job.getId(), false);
            // Abort if the strategy's store no longer has the job. Also abort if the re-read job
            // is address-process-event and its id is in the withdraw-delete cache for its entity.
            // Since && binds tighter than ||, the cache check applies only to that handler type.
            if(reQueryJob == null || "address-process-event".equals(reQueryJob.getJobHandlerType()) && WfCacheHelper.existWithdrawDeleteBizJobs(job.getEntityNumber(),job.getId())) {
                // Only these two handler types have their local copy deleted when aborting.
                if("address-process-event".equals(job.getJobHandlerType()) || "async-event-dispatch".equals(job.getJobHandlerType())){
                    localJobHandleStrategy.deleteJob(job);
                }
                //在相应的队列中清理key

                if("address-process-event".equals(job.getJobHandlerType())
                        && !WfCacheHelper.existCurrentStartProcessBusinessKey(job.getEntityNumber(),job.getBusinessKey()))  {
                    WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getEntityNumber(), job.getBusinessKey());
                }
                log.info(String.format("job[%s]已经被删除,可能已经移动到重试或者挂起表中.", job.getId()));
                if (commandContext.getEventDispatcher().isEnabled()) {
                    commandContext.getEventDispatcher().dispatchEvent(
                            ActivitiEventBuilder.createAsyncMessageEvent(
                                    ActivitiEventType.JOB_EXECUTION_SUCCESS,
                                    job.getJobHandlerType(),
                                    String.format(ResManager.loadKDString("job[%s]已经被删除,可能已经移动到重试表或者挂起表中.", "ExecuteAsyncJobCmd_2", "bos-wf-engine",
                                            new Object[0]), job.getId()),
                                    job));
                }
                return;
            }
            // The executing state is persisted before the job manager runs the job. The current
            // request's trace id is stored as the root trace number.
            job.setState(JobStateEnum.EXECUTING.getNumber());
            job.setRootTraceNo(RequestContext.get().getTraceId());
            strategy.updateJobState(job,false);
        }

        log.debug("start Executing async job ["+job.getId()+"] really!");
        // start is the clock time in milliseconds. Both completion paths subtract it from a later
        // reading to get the duration.
        long start = Context.getProcessEngineConfiguration().getClock().getCurrentTime().getTime();
        commandContext.getJobManager().execute(job);
        // On the verify-SQL path the job object itself is marked completed, saved, counted and
        // dispatched, and the local-copy lookup below is never reached.
        if (saveByVerifySql) {     // 配置项控制是否使用验证sql保存
            // 如果使用了验证sql,反向删除另一个库
            if (ifWillInsert) {
                JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
                commandContext.addCloseListener(deleteOtherDBJob);
            }
            job.setDuration(Context.getProcessEngineConfiguration().getClock().getCurrentTime().getTime() - start);
            job.setState(JobStateEnum.COMPLETED.getNumber());
            job.setSuccess(true);
            commandContext.getExecuteJobManager().saveOrUpdateByVerifySql(ifWillInsert,job);
            collectMessageData(job);
            dispatch(commandContext, job);
            return;
        }
        // Task message and task timer jobs are looked up in wf_taskjobrecord, all others in
        // wf_job. sameDB is true when QueryServiceHelper finds the job id in that entity.
        String jobEntityNumber = null;
        if(job.getJobType().equals(JobEntityImpl.JOB_TYPE_TASK_MESSAGE) || job.getJobType().equals(JobEntityImpl.JOB_TYPE_TASK_TIMER)) {
            jobEntityNumber = "wf_taskjobrecord";
        }else {
            jobEntityNumber = "wf_job";
        }
        boolean sameDB = QueryServiceHelper.exists(jobEntityNumber, job.getId());
        // When the row is not found there, a finish notification is queued to run when the command
        // context closes.
        if (!sameDB){
            JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
            commandContext.addCloseListener(deleteOtherDBJob);
        }
        // This value is passed as findJob's second argument. It is true when the row was not
        // found, or when the strategy is neither of the two distribute strategies. Example: sameDB
        // true with a DistributeJobHandleStrategy gives false; sameDB false gives true whatever
        // the strategy.
        boolean cache = !sameDB || !(strategy instanceof DistributeJobHandleStrategy)
                && !(strategy instanceof DistributeEvtJobHandleStrategy);
        ExecuteJob tmp = localJobHandleStrategy.findJob(job.getId(), cache); //与查询job来源一致
        // If no local copy is found, the job has run but nothing is saved, counted or dispatched
        // here.
        if (tmp != null){
            // 将本地作业标记为完成并保存
            tmp.setState(JobStateEnum.COMPLETED.getNumber());
            job.setState(JobStateEnum.COMPLETED.getNumber());
            tmp.setExceptionMessage(job.getExceptionMessage());
            tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // The duration runs from start to the end time just set, so it covers the execution
            // plus the existence query and the local lookup.
            tmp.setDuration(tmp.getEndTime().getTime() - start);
            tmp.setSuccess(true);
            commandContext.getExecuteJobManager().saveOrUpdate(tmp);
            // 消息计数
            collectMessageData(tmp);
            dispatch(commandContext, tmp);
        }
    }

    /**
     * Announces a completed job as JOB_EXECUTION_SUCCESS with the job's handler configuration as
     * the event text, only when the dispatcher is enabled.
     */
    private void dispatch(final CommandContext commandContext, ExecuteJob job) {
        log.debug("Executing async job successful ["+job.getId()+"]");
        if (commandContext.getEventDispatcher().isEnabled()) {
            commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
                    ActivitiEventType.JOB_EXECUTION_SUCCESS, job.getJobHandlerType(), job.getJobHandlerConfiguration(), job));
        }
    }

    /**
     * Reports one success to the devops indicator service. The indicator is addressMessage for
     * address-process-event jobs and asyncMessage for every other handler type, tagged with the
     * process definition id and the create date.
     */
    private void collectMessageData(AbstractJobEntity job) {
        String number;
        if("address-process-event".equals(job.getJobHandlerType())){
            number = "addressMessage";
        }else{
            number = "asyncMessage";
        }
        IndicatorInfo info = new IndicatorInfo(number, "success");
        info.addToSpecialProperty("procDefId",job.getProcessDefinitionId());
        info.addToSpecialProperty("createDate",job.getCreateDate());
        WorkflowDevopsService.create().exceutionDataCollection(info);
    }


    /**
     * The incoming job's own state is checked first, and the local store is consulted only if that
     * state allows execution. If there is no local copy and the job's route key is local, the
     * result is UNKNOWN. Otherwise the job is copied into the local store and returned as
     * executable with willInsert true. If a local copy exists, its state decides. Any exception is
     * wrapped in WfJobException with the job id.
     */
    private MsgStatus canExecute(ExecuteJob wfJob, CommandContext commandContext) {
        try {
            MsgStatus status = getRetState(wfJob);
            if (!status.canExecute()) {
                return status;
            }
            ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(wfJob.getJobType());
            // The local strategy receives the command's engine configuration before findJob or
            // insertJobToLocal use it.
            localJobHandleStrategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
            ExecuteJob localJob = localJobHandleStrategy.findJob(wfJob.getId(), false); // 先检查本地库
            if (localJob == null) {
                if (localJobHandleStrategy.isLocalJob(JobHandleStrategyFactory.getDBRouteKey(wfJob.getSource()))) {
                    return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(),
                            String.format(ResManager.loadKDString("未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s],可能已经被删除", "ExecuteAsyncJobCmd_8", "bos-wf-engine",
                            new Object[0]),wfJob.getSource(), wfJob.getId()));
                }
                localJobHandleStrategy.insertJobToLocal(wfJob);
                return new MsgStatus(wfJob.getState(),
                        ResManager.loadKDString("第一次执行", "ExecuteAsyncJobCmd_3", "bos-wf-engine", new Object[0]), true);
            }else {
                return getRetState(localJob);
            }
        }catch (Exception e) {
            throw new WfJobException(e, WFErrorCode.jobHandledError(), wfJob.getId(), e);
        }
    }

    /**
     * Maps a job's state to a status. Created, received, executing, completed and errored keep
     * their state number, each with its own message. A null state or any other state becomes
     * UNKNOWN, with the job's source and id in the message. Example: a null state gives UNKNOWN,
     * which is neither executable, executing nor finished, so execute only logs and dispatches.
     */
    private MsgStatus getRetState(ExecuteJob wfJob) {
        JobStateEnum state = wfJob.getState() == null ? JobStateEnum.UNKNOWN : JobStateEnum.of(wfJob.getState());
        log.info(String.format("the current state of job[%s] is [%s].", wfJob.getId(), state.getNumber()));
        switch (state.getNumber()) {
            case "created":
            case "received":
                return new MsgStatus(state.getNumber(), ResManager.loadKDString("状态OK,可以执行", "ExecuteAsyncJobCmd_4", "bos-wf-engine", new Object[0]));
            case "executing":
                return new MsgStatus(state.getNumber(), String.format(ResManager.loadKDString("正在被执行,状态是[%s]", "ExecuteAsyncJobCmd_5", "bos-wf-engine",
                        new Object[0]), state.getName()));
            case "completed":
            case "errored":
                return new MsgStatus(state.getNumber(), String.format(ResManager.loadKDString("已经执行,状态是[%s]", "ExecuteAsyncJobCmd_6", "bos-wf-engine",
                        new Object[0]), state.getName()));
            default:
                return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(), String.format(ResManager.loadKDString("未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s]或者state不正确", "ExecuteAsyncJobCmd_7", "bos-wf-engine",
                        new Object[0]),wfJob.getSource(), wfJob.getId()));
        }
    }

    /**
     * Result of the state check. result holds a JobStateEnum number, msg holds the reason, and
     * willInsert marks a job just copied into the local store. Each predicate compares result with
     * fixed state numbers, so an UNKNOWN result matches none of them.
     */
    private static class MsgStatus {
        public static final String UNKOWN = "UNKNOW";

        private String result;
        private String msg;
        private boolean willInsert;

        public boolean isWillInsert() {
            return willInsert;
        }

        /**
         * This constructor leaves willInsert false.
         */
        public MsgStatus(String ret, String msg) {
            this.result=ret;
            this.msg=msg;
        }

        public MsgStatus(String ret, String msg,boolean willInsert) {
            this.result=ret;
            this.msg=msg;
            this.willInsert = willInsert;
        }

        public boolean isExecuting() {
            return JobStateEnum.EXECUTING.getNumber().equals(result);
        }

        public boolean isFinished() {
            return JobStateEnum.COMPLETED.getNumber().equals(result) || JobStateEnum.ERRORED.getNumber().equals(result);
        }

        public boolean canExecute() {
            return JobStateEnum.CREATED.getNumber().equals(result) || JobStateEnum.PREEXECUTING.getNumber().equals(result);
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * 异步的消息处理引入缓存后，当流程结束时，删除与业务主键，表单主数据相关的缓存信息
     * @param commandContext
     */
    private void removeBusinesskeyAndEntityCache(final CommandContext commandContext) {
        if (RuntimeUtil.isRunningJob(job.getJobHandlerType()) && WfUtils.isNotEmpty(job.getProcessInstanceId())) {
            String businesskey = job.getBusinessKey();
            String entitynumber = job.getEntityNumber();
            // 若是流程结束的引擎作业，判断是否还存在审批流实例， 若不存在， 删除对应的缓存
            QFilter q1 = new QFilter("businessKey", "=", businesskey);
            QFilter q2 = new QFilter("processtype", "=", ModelType.AuditFlow.name());
            QFilter q3 = new QFilter("endTime", "is null", null);
            QFilter[] filters = { q1, q2, q3 };
            boolean exist = commandContext.getHistoricProcessInstanceEntityManager().exist(filters);
            if (!exist) {
                WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(entitynumber, businesskey);
                log.info(String.format("remove the cache for special scene:businesskey-[%s],entitynumber-[%s]", businesskey, entitynumber));
            }
        }
    }
}
