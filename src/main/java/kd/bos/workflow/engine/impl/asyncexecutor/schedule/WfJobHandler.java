/*
 * Consumes scheduled workflow-job messages and runs each job at most once across service
 * instances. The "job" parameter is decoded into a JobEntity by a JobHandleStrategy chosen by the
 * message's source. The job then passes node rate limiting, a cache check and an executor-liveness
 * check, and runs under a distributed lock keyed by its root job id. If it has a repeat lock key,
 * a second business lock applies, and its strategy (discard, serial or blocking) decides whether
 * the job runs, is dropped or is queued. Per-thread context (ThreadTruck entries and WfTraceType
 * job info) is set before execution and cleared in the finally block, which also sends any
 * follow-up jobs the trace collected. Progress text accumulates in a StringBuilder that is logged
 * once on the normal path.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.limiter.Limiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * @Description job 执行器
 *
 */
public class WfJobHandler extends AbstractJobHandler {

    private static final Log log = LogFactory.getLog(WfJobHandler.class);

    public WfJobHandler() {

    }

    /**
     * Ignores its argument; execute looks up the engine configuration from the default process
     * engine on every call instead.
     */
    @Deprecated
    public WfJobHandler(ProcessEngineConfigurationImpl processEngineConfiguration) {
        //已废弃
    }

    /**
     * The jobInfo parameter only matters for the null check below, because it is replaced by
     * messageInfo.fetchJobInfo() before use.
     */
    @Override
    public void execute(RequestContext requestContext, MessageInfo messageInfo, JobInfo jobInfo) {

        ProcessEngineConfigurationImpl processEngineConfiguration = null;

        // With no default engine or no configuration, the message is logged as a failure and
        // dropped without touching any job.
        if (ProcessEngines.getDefaultProcessEngine() != null) {
            processEngineConfiguration = ProcessEngines.getDefaultProcessEngine().
                    getProcessEngineConfiguration();
        }
        if (processEngineConfiguration == null) {
            log.error("流程启动失败，请联系管理员。");
            return;
        }

        if (messageInfo == null || jobInfo == null) {
            log.info("接收到的信息为空,这怎么可能？-------------");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Counted before the payload is parsed, so illegal, special and discarded messages are all
        // included in the per-minute consumption indicator.
        collectConsumingJobs();
        String taskId = messageInfo.getTaskId();
        Long jobId = null;
        jobInfo = messageInfo.fetchJobInfo();
        sb.append(String.format("prepare to execute schedule task [%s]", taskId));
        long start = System.currentTimeMillis();
        long end;
        JobHandleStrategy strategy = null;
        // These are declared outside the try and default to empty so the finally block can test
        // them; they stay empty, and that cleanup is skipped, if the job is never decoded.
        String businesskey = "";
        String jobhandleType = "";
        String entityNumber = "";
        try {
            // The job payload is a map under the "job" key; if it is missing, the message is
            // logged as illegal and nothing else happens.
            Map jsonObject = (Map)jobInfo.getParams().get("job");
            if (jsonObject == null) {
                sb.append(String.format("Job fetched from MQ is illegal Job, source error, unable to find parsing class,message task[%s],source[null]!", taskId));
                log.info(sb.toString());
                return;
            }
            // Two handler types are devops messages that are handled directly by
            // WorkflowDevopsService, with no strategy, locks or job entity.
            if (WfConstanst.MQANDSCHDULEJOB_TYPE.equals(jsonObject.get("jobHandlerType"))) {
                WorkflowDevopsService.create().finishTestingMsgJobToMq((Long)jsonObject.get("id"));
                return;
            }
            if (WfConstanst.RECOVERSYSERRORJOB_TYPE.equals(jsonObject.get("jobHandlerType"))) {
                WorkflowDevopsService.create().repairSysErrorProcessInstance();
                return;
            }
            String source = (String)jsonObject.get("source");
            // The strategy is chosen from the message's source string. When no strategy matches,
            // the message cannot be turned into a job and is only logged.
            strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
            if (strategy == null) {
                sb.append(String.format("Job fetched from MQ is illegal Job, source error, unable to find parsing class,message task[%s],source[%s]!", taskId, source));
                log.info(sb.toString());
                return;
            }
            strategy.setSource(source);
            strategy.setProcessEngineConfiguration(processEngineConfiguration);
            // 转为正式Job, 执行后续操作
            JobEntity wfJob = (JobEntity)strategy.extraMessageToJob(jsonObject);
            // A null job from the strategy is treated as nothing to do, and the handler returns
            // without any error being recorded.
            if (wfJob == null) {
                sb.append(String.format("The job fetched from MQ is empty, probably the job has already been processed,message task[%s]!", taskId));
                log.info(sb.toString());
                return;
            }
            // Only "async-continuation" jobs with an element id are rate limited, using the key
            // wf_node_<elementId>. If the limit is exceeded, the job gets an error message and is
            // not run. Any other KDException, or any other Throwable (which is logged), lets
            // execution continue.
            if (WfUtils.isNotEmpty(wfJob.getElementId()) && WfUtils.isNotEmpty(wfJob.getJobHandlerType()) &&
                    "async-continuation".equalsIgnoreCase(wfJob.getJobHandlerType())) {
                try {
                    // 按节点限流
                    Limiter.checkAndRecord(String.format("wf_node_%s", wfJob.getElementId()));
                } catch (KDException e) {
                    if (e.getErrorCode() == BosErrorCode.limitOverMaxCount) {
                        log.info("limit job sucess.");
                        try {
                            // Returns in both the success and failure branches, so a limited job
                            // is never executed even if the error message cannot be saved.
                            strategy.updateJobErrorMsg(wfJob.getId(), "flow job is canceled to execute by Limiter.");
                            return;
                        } catch (Exception exp) {
                            log.info(exp.getMessage());
                            return;
                        }
                    }
                } catch (Throwable exp) {
                    log.error("limit job error.");
                }
            }
            // Captured for the finally block, which clears the start-process cache entry for
            // start-process-event jobs.
            jobhandleType = wfJob.getJobHandlerType();
            businesskey = wfJob.getBusinessKey();
            entityNumber = wfJob.getEntityNumber();
            RepeatJobModel repeatJob = wfJob.getRepeatJobModel();
            // 设置Job信息
            WfTraceType.getOrCreate().setJobInfo(wfJob, repeatJob);
            // These ThreadTruck entries must be in place before ExecuteAsyncRunnable runs;
            // removeExtraVariableFromThreadTruck in the finally block takes them out again.
            putExtraVariableInThreadTruck(wfJob);
            jobId = wfJob.getId();
            // Filter by caching the jobId currently executing to take the pressure off the distributed locks
            if (WfCacheHelper.isCurrentExecuting(wfJob.getId(), wfJob.getBusinessKey())) {
                sb.append(String.format("job[%s] is executing, and since distributed locks can fail, it's rare to filter by caching the running jobId while taking pressure off the lock!", jobId));
                return;
            }
            // A job persisted as pre-executing or executing is skipped only while its recorded
            // executor node is still alive, and the cache marker is refreshed. If that node is
            // gone, control falls through, so the job can be taken over here.
            if (JobStateEnum.PREEXECUTING.getNumber().equals(wfJob.getState()) || JobStateEnum.EXECUTING.getNumber().equals(wfJob.getState())) {
                List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
                boolean alive = WfCommonUtil.isServiceNodeAlive(services, wfJob.getExecutor());
                if (alive) {
                    WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(), wfJob.getEntityNumber());
                    log.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", wfJob.getId()));
                    return;
                }
            }
            // 获取锁(跨实例锁)
            try (DLock lock = DLock.create(String.format(LockConstants.JOBEXECUTE, wfJob.getRootJobId()),
                    String.format(ResManager.loadKDString("执行JOB[%s]", "WfJobHandler_1", "bos-wf-engine"), wfJob.getId()))
                    .fastMode()) {
                // The lock key is built from the root job id, so jobs sharing a root are
                // serialized. The wait is limited to 3000 ms, and if the lock is not obtained the
                // else branch below decides whether this job is a duplicate.
                boolean lockNotNeededOrSuccess = lock.tryLock(3000L);
                if (lockNotNeededOrSuccess) {
                    try {
                        // Stamps the trace id and this node's ip/instance identity as the
                        // executor; the liveness check above relies on that executor value.
                        // Marking the job as executing in the cache makes the early filter catch
                        // duplicate deliveries until the finally block clears it.
                        wfJob.setRootTraceNo(RequestContext.get().getTraceId());
                        wfJob.setExecutor(WfCommonUtil.getServiceNodeIpInstanceId(WfUtils.getServerHost(), Instance.getInstanceId()));
                        WfCacheHelper.putCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey(), wfJob.getEntityNumber());
                        WfCacheHelper.removeAddressPks(wfJob.getEntityNumber(), wfJob.getBusinessKey());
                        // Jobs that RuntimeUtil classifies as running also register their business
                        // key under the entity number in the cache.
                        if (RuntimeUtil.isRunningJob(wfJob.getJobHandlerType())) {
                            WfCacheHelper.putExecutingBusinesskeysByEntityNumber(wfJob.getBusinessKey(), wfJob.getEntityNumber());
                            sb.append(String.format("putExecutingBusinesskeysByEntityNumber[%s],businesskey[%s]", wfJob.getId(), wfJob.getBusinessKey()));
                        }
                        sb.append(String.format("Job[%s][%s] is locked to execute", wfJob.getId(), wfJob.getRootJobId()));
                        // 1.1 是重复还是SeriaL重复跑的Job 1.2 是否同步执行
                        if (repeatJob != null && WfUtils.isNotEmpty(repeatJob.getLockKey()) && !WfUtils.isSyncRun()) {
                            try (DLock tlock = DLock.create(String.format(LockConstants.BIZLOCKKEY, repeatJob.getLockKey()),
                                    String.format(ResManager.loadKDString("业务锁定[%1$s-%2$s]", "WfJobHandler_5", "bos-wf-engine"), wfJob.getId(),
                                            wfJob.getJobHandlerType()))
                                    .fastMode()) {
                                // 放弃模式，限时尝试加锁
                                if (RepeatJobModel.JobLockedStrategy.DISCARD == repeatJob.getRepeatJobStrategy()) {
                                    // DISCARD waits up to 3000 ms. The lock description is built
                                    // from the "[id-type]" format above, so it names the holder's
                                    // job id and handler type. Example: if job 42 of type X finds
                                    // a lock whose description names type X and job 17, it is
                                    // marked completed with a discard note. If the description
                                    // names job 42, or a different type, or there is no lock info,
                                    // the job is left unchanged.
                                    boolean lockSuccess = tlock.tryLock(3000L);
                                    if (lockSuccess) {
                                        ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                        asyncRunnable.run();
                                    } else {
                                        String msg = String.format("Job[%s] type[%s] lockkey[%s] is locked and executing by another thread.", jobId, wfJob.getJobHandlerType(),
                                                repeatJob.getLockKey());
                                        sb.append(msg);
                                        DLockInfo lockInfo = DLock.getLockInfo(String.format(LockConstants.BIZLOCKKEY, repeatJob.getLockKey()));
                                        boolean sameTypeJob = false;
                                        boolean current = false;
                                        if (lockInfo != null) {
                                            sameTypeJob = lockInfo.getDesc() != null && lockInfo.getDesc().contains(wfJob.getJobHandlerType());
                                            current = lockInfo.getDesc() != null && lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
                                        } else {
                                            sb.append(String.format("Job[%s] lockInfo is null. ", wfJob.getId()));
                                        }
                                        if (sameTypeJob && !current) {
                                            wfJob.setState(JobStateEnum.COMPLETED.getNumber());
                                            String eMsg = wfJob.getExceptionMessage();
                                            if (WfUtils.isNotEmpty(eMsg)) {
                                                // Appends to any existing exception message rather
                                                // than replacing it, so earlier failure details are
                                                // kept.
                                                wfJob.setExceptionMessage(eMsg + " [discard because of another job thread locked]");
                                            } else {
                                                wfJob.setExceptionMessage("[discard because of another job thread locked]");
                                            }
                                            strategy.updateJobState(wfJob, true);
                                            // The strategy's notifyJobFinished is called only when
                                            // no wf_job row exists for this id.
                                            boolean sameDB = QueryServiceHelper.exists("wf_job", jobId);
                                            if (!sameDB) {
                                                // mq job
                                                strategy.notifyJobFinished(wfJob);
                                            }
                                        }
                                    }
                                } else if (RepeatJobModel.JobLockedStrategy.SERIAL == repeatJob.getRepeatJobStrategy()) {
                                    // SERIAL does not wait: only the first job per lock key runs,
                                    // and later ones are queued in the cache by the else branch.
                                    // After a run, the next queued id for the key is read, and it
                                    // is re-sent to MQ only if it still exists and is neither
                                    // completed nor errored.
                                    boolean lockSuccess = tlock.tryLock();
                                    if (lockSuccess) {
                                        ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                        asyncRunnable.run();
                                        try {
                                            //根据lockKey拿到队列中的下一个（起始、 最早）任务
                                            Long nextJobId = WfCacheHelper.getNextSerialJob(repeatJob.getLockKey());
                                            if (WfUtils.isNotEmpty(nextJobId)) {
                                                //如果取出的下个任务不空（基于顺序）从数据库中读出该Job
                                                JobEntity job = (JobEntity)strategy.findJob(nextJobId, false);
                                                if (job != null && !JobStateEnum.COMPLETED.getNumber().equals(job.getState())
                                                        && !JobStateEnum.ERRORED.getNumber().equals(job.getState())) {
                                                    //如果是活着的（即执行的都没结束）就把下个任务发送到消息队列
                                                    //先释放业务锁，再发送下个串行JOB
                                                    try {
                                                        // Releases the business lock before the next job is
                                                        // published, so that job can obtain the lock when it
                                                        // arrives. An unlock failure is only recorded in the
                                                        // progress text, and the try-with-resources still
                                                        // closes the lock afterwards.
                                                        tlock.unlock();
                                                    } catch (Exception e) {
                                                        sb.append(String.format("unlock error %s.", WfUtils.getExceptionStacktrace(e)));
                                                    }
                                                    JobUtil.sendJobToMQ(job);
                                                    sb.append(String.format("Serial strategy lock key[%s], resend next job[%s] to mq", repeatJob.getLockKey(), nextJobId));
                                                } else {
                                                    sb.append(String.format("resend next job[%s] is not exist in db or status not satisfied.", nextJobId));
                                                }
                                            } else {
                                                sb.append("resend next job is empty.");
                                            }
                                        } catch (Exception e) {
                                            // Failures while handing off the next serial job go
                                            // only into the progress text; they do not fail the
                                            // current job, which has already run.
                                            sb.append(String.format("resend next job[%s] is errord,exception is [%s]", jobId,
                                                    WfUtils.getExceptionStacktrace(e)));
                                        }
                                    } else {
                                        // The lock is held, so the job is queued under the lock
                                        // key for a later handoff, unless the lock description
                                        // names this job id, meaning this job already holds it.
                                        // Missing lock info also leads to queuing.
                                        DLockInfo lockInfo = DLock.getLockInfo(String.format(LockConstants.BIZLOCKKEY, repeatJob.getLockKey()));
                                        if (lockInfo != null) {
                                            boolean current = lockInfo.getDesc() != null && lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
                                            if (!current) {
                                                String key = repeatJob.getLockKey();
                                                WfCacheHelper.putSerialJobIds(key, wfJob.getId());
                                                sb.append(String.format("job[%s] lock key is locked,put it to cache.", wfJob.getId()));
                                            } else {
                                                sb.append(String.format("job[%s] has been locked for execution.", wfJob.getId()));
                                            }
                                        } else {
                                            String key = repeatJob.getLockKey();
                                            WfCacheHelper.putSerialJobIds(key, wfJob.getId());
                                            sb.append(String.format("job[%s] lockInfo is null,put it to cache.", wfJob.getId()));
                                        }
                                    }
                                } else {
                                    // 构造锁对象，一直等待锁，该线程直到能获取该锁才会继续往下。
                                    tlock.lock();
                                    // This branch covers every other repeat strategy: tlock.lock()
                                    // blocks until the business lock is free, so the job always
                                    // runs eventually on this thread.
                                    ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                                    asyncRunnable.run();
                                }
                            }
                        } else {
                            // 执行异步任务
                            ExecuteAsyncRunnable asyncRunnable = new ExecuteAsyncRunnable(wfJob, processEngineConfiguration);
                            // With no business lock to take, the job runs right away under the
                            // root-job lock alone.
                            asyncRunnable.run();
                        }
                    } finally {
                        // Runs even when execution throws, so a failed job does not stay marked as
                        // executing and blocked by the cache filter.
                        WfCacheHelper.removeCurrentExecuteJobState(wfJob.getId(), wfJob.getBusinessKey());
                    }
                } else {
                    // The root-job lock was not obtained within 3000 ms. Its description comes
                    // from the "JOB[id]" format, so if it does not name this job id, another job
                    // holds the root lock and this copy is deleted.
                    String msg = String.format("Job[%s] is locked and executing by another thread,currentThread:[%s-%s]",
                            jobId, Thread.currentThread().getId(), Thread.currentThread().getName());
                    sb.append(msg);
                    DLockInfo lockInfo = DLock.getLockInfo(String.format(LockConstants.JOBEXECUTE, wfJob.getRootJobId()));
                    boolean current = lockInfo != null && lockInfo.getDesc() != null && lockInfo.getDesc().contains(String.valueOf(wfJob.getId()));
                    if (!current) {
                        // 锁被其他job持有，当前job作废并删除
                        sb.append(String.format("job[%s] is removed because of has locked", jobId));
                        strategy.deleteJob(wfJob);
                    }
                }
            }
            // Only when the event dispatcher is enabled and testing mode is on: a job-finished
            // event is dispatched, plus a testing-plan event when the historic process instance
            // has a testing plan id.
            if (processEngineConfiguration.getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
                processEngineConfiguration.getEventDispatcher().
                        dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
                WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                if (WfUtils.isNotEmpty(wfJob.getProcessInstanceId())) {
                    HistoricProcessInstanceEntity hiproinst = service.getRepositoryService().findEntityById(wfJob.getProcessInstanceId(), "wf_hiprocinst", "testingPlanId");
                    if (hiproinst != null && WfUtils.isNotEmpty(hiproinst.getTestingPlanId())) {
                        processEngineConfiguration.getEventDispatcher().
                                dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN, wfJob));
                    }
                }
            }
            end = System.currentTimeMillis();
            // Also reached by the skip paths that leave the lock blocks without returning, so
            // "execute normally" here means that no exception occurred.
            sb.append(String.format("job[%s],taskId[%s] execute normally,cost [%s]ms", jobId, taskId, end - start));
            log.info(sb.toString());
        } catch (Throwable exp) {
            // On any Throwable, the stack trace is logged with the task id and, when a strategy
            // and job id are known, saved as the job's error message. The Throwable is then
            // rethrown so the scheduler sees the failure.
            end = System.currentTimeMillis();
            String error = WfUtils.getExceptionStacktrace(exp);
            log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms", taskId, error, end - start));
            if (strategy != null && WfUtils.isNotEmpty(jobId)) {
                try {
                    strategy.updateJobErrorMsg(jobId, error);
                } catch (Exception e) {
                    log.info(e.getMessage());
                }
            }
            throw exp;
        } finally {
            // Runs on success, failure and early returns. It sends the jobs that the trace
            // collected for sending after execution.
            if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null) {
                List<JobEntity> jobs = WfTraceType.get().getJobInfo().getJobsAfterJobExecute();
                if (jobs != null && !jobs.isEmpty()) {
                    JobUtil.sendJobToMQ(jobs);
                }
            }
            // Clears trace and ThreadTruck state so that a reused thread does not carry this job's
            // context into the next message.
            WfTraceType.getOrCreate().clear();
            removeExtraVariableFromThreadTruck();
            // Only for start-process-event jobs with both a business key and an entity number;
            // their start-process marker is cleared from the cache.
            if ("start-process-event".equals(jobhandleType) && WfUtils.isNotEmpty(businesskey) && WfUtils.isNotEmpty(entityNumber)) {
                WfCacheHelper.removeCurrentStartProcessBusinessKey(entityNumber, businesskey);
            }
        }
    }

    /**
     * 向线程车放入一下线程级的实体信息
     **/
    private void putExtraVariableInThreadTruck(JobEntity wfJob) {
        // Reads the job's handler configuration JSON. Only separateStorageKey,
        // businessObjectDataSource and variables.noLoginRequired are copied into ThreadTruck, and
        // a null or empty payload copies nothing.
        String configuration = wfJob.getJobHandlerConfiguration();
        if (WfUtils.isNotEmpty(configuration)) {
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            if (payload == null || payload.isEmpty()) {
                return;
            }
            // 分库分表
            if (WfUtils.isNotEmpty((String)payload.get("separateStorageKey"))) {
                ThreadTruck.put("separateStorageKey", payload.get("separateStorageKey"));
                log.info(String.format("add separate storage key[%s]", payload.get("separateStorageKey")));
            }
            // 数据源
            if (payload.get("businessObjectDataSource") != null) {
                ThreadTruck.put("businessObjectDataSource", payload.get("businessObjectDataSource"));
                log.info(String.format("add business object data source[%s]", payload.get("businessObjectDataSource")));
            }

            // 不需要用户登录
            Object variables = payload.get("variables");
            // Only a Boolean TRUE stored in a variables map sets the flag; other values such as
            // the string "true" are ignored.
            if (variables instanceof Map && Boolean.TRUE.equals(((Map<String, Object>)variables).get("noLoginRequired"))) {
                ThreadTruck.put("noLoginRequired", true);
                log.info("add no login required key.");
            }
        }
    }

    /**
     * 从线程车移除线程级的实体信息
     **/
    private void removeExtraVariableFromThreadTruck() {
        // 分库分表
        ThreadTruck.remove("separateStorageKey");

        // 数据源
        ThreadTruck.remove("businessObjectDataSource");

        // 免登陆
        ThreadTruck.remove("noLoginRequired");
    }

    /**
     * 消费任务的监控，取分钟值
     */
    private static void collectConsumingJobs() {
        // A new formatter is created on each call, which avoids sharing a SimpleDateFormat between
        // threads. With minute resolution, all messages consumed in the same minute share one
        // dimension value.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        String dimValue = format.format(WfUtils.now());
        // Each call contributes a count of 1 to the "asyncMessageMinutelyConsumer" indicator for
        // the current minute.
        IndicatorInfo indicatorInfo = new IndicatorInfo("asyncMessageMinutelyConsumer", dimValue, 1, true);
        WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
    }
}
