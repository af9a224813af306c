/*
 * Creates event-engine jobs and moves them between their stored forms: executable jobs, timer
 * jobs, dead-letter jobs and abnormal instances. A new job gets default type, retries and lock
 * properties, and a JSON handler configuration that carries a dump of the current request context.
 * Dispatch jobs also resolve the event's id and app number, and cache them. A move copies fields
 * from the source entity into a fresh target, checks that the source row still exists, inserts the
 * target and deletes the source. Executable jobs are then handed to an EventDispatchJobsListener
 * registered on close of the current command context.
 */
package kd.bos.bec.engine.asyncexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.cmd.CompleteRelieveSuspendSubCmd;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.persistence.job.AbstractEvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtAbnormalInstanceEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.workflow.devopos.WFDevopsUtils;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DefaultEvtJobManager implements EvtJobManager {
    protected static Log logger = LogFactory.getLog(DefaultEvtJobManager.class);

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * The no-argument constructor leaves processEngineConfiguration null, and every method below
     * dereferences it, so the protected field must be assigned before any call.
     */
    public DefaultEvtJobManager() {
    }

    public DefaultEvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * The async executor is passed to JobUtil.setJobLockProperty whenever a job that will become
     * executable is built, so lock data is set the same way for new, reactivated and restored
     * jobs.
     */
    protected AsyncExecutor getAsyncExecutor() {
        return processEngineConfiguration.getAsyncExecutor();
    }

    /**
     * Builds the entity through the job entity manager, fills defaults, then applies lock
     * properties; the two create methods that call this return the entity without inserting it, so
     * persistence is left to their callers.
     */
    protected EvtJobEntity internalCreateLockedAsyncEventJob(boolean exclusive,String jobType) {
        EvtJobEntity asyncJob = processEngineConfiguration.getEvtJobEntityManager().create();
        fillDefaultAsyncJobInfo(asyncJob,exclusive,jobType);
        JobUtil.setJobLockProperty(asyncJob,processEngineConfiguration,getAsyncExecutor());
        return asyncJob;
    }

    /**
     * The job type is always "event"; the caller's jobType becomes the handler type instead, for
     * example "async-event-dispatch". Retries start at the configured async executor retry count.
     */
    protected void fillDefaultAsyncJobInfo(EvtJobEntity jobEntity,boolean exclusive,String jobType) {
        jobEntity.setJobType("event");
        jobEntity.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
        jobEntity.setExclusive(exclusive);
        jobEntity.setJobHandlerType(jobType);
    }

    /**
     * A null payload is replaced by a new map; a non-null one is the caller's own map and gets a
     * "_requestContext_" entry added. The whole payload is serialised into the handler
     * configuration, and the job is marked CREATED with the source from JobHandleStrategyFactory.
     */
    private  void fillPayload(EvtJobEntity jobEntity , Map<String, Object> payload){
        if(payload == null){
            payload = new HashMap<>();
        }
        RequestContext requestContext = RequestContext.get();
        Map<String, Object> context = WfUtils.dumpRequestContext(requestContext);
        // srcLang records the language of the request that created the job, next to the rest of
        // the dumped context.
        context.put("srcLang",requestContext.getLang().toString());
        payload.put("_requestContext_",context);
        jobEntity.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
        jobEntity.setSource(JobHandleStrategyFactory.getWFSource());
        jobEntity.setState(JobStateEnum.CREATED.getNumber());
    }

    /**
     * eventType picks the auxiliary that derives the business key from params; the current trace
     * id is stored as the source trace id, which copyJobInfo and transforJob carry into later
     * forms of the job.
     */
    private void dealEventShower(Map<String, Object> params,EvtJobEntity job,String eventType){
        final String traceId = RequestContext.get().getTraceId();
        String eventBizkey = EventAuxiliaryFactory.getEventAuxiliary(eventType).getEventBizKey(params);
        job.setBizKey(eventBizkey);
        job.setSrcTraceId(traceId);
    }

    /**
     * The caller's params map is used as the payload itself. When it holds an eventNumber, the
     * branch depends on whether an explicit instance id was given: without one, the event id,
     * pass-parameter flag and app number are resolved from cache or by query and the event id
     * becomes the process instance id; with one, that id is used and the app number is read only
     * from the payload. Without an eventNumber, only fillPayload runs.
     */
    @Override
    public EvtJobEntity createEventDispatchJob(Map<String, Object> params,Map<String, Object> variable) {
        EvtJobEntity jobEntity = internalCreateLockedAsyncEventJob(false, "async-event-dispatch");
        Map<String, Object> payload = params == null? new HashMap<>():params;
        String eventNumber = (String) payload.get("eventNumber");
        if(WfUtils.isNotEmpty(eventNumber)){
            Long id = null;
            if (payload.get(EventConstants.EVENT_PARAMS_ID)!=null) {
                // The id is expected as a String; a value of another type raises
                // ClassCastException, and a non-numeric string raises NumberFormatException.
                id = Long.valueOf((String)payload.get(EventConstants.EVENT_PARAMS_ID));
            }
            if(WfUtils.isEmpty(id)){//未指定实例，需按标识匹配
                Long eventId = null;//标识ID
                Boolean passoperparam =null;//是否允许传参
                String sourceStr=null;//应用编码
                Map<String,String> eventParams = EvtCacheHelper.getCacheEventMap(eventNumber);
                // A cached map counts only if it has an eventId entry; a map without one falls
                // through to the query and is then completed and cached again.
                if(eventParams != null && !eventParams.isEmpty() && eventParams.get("eventId")!= null){//已缓存
                    eventId = Long.valueOf(eventParams.get("eventId"));
                    passoperparam = Boolean.valueOf(eventParams.get("passoperparam"));
                    sourceStr = eventParams.get("sourceStr");
                }else{//重新查询
                    QFilter filter = new QFilter("number", "=", eventNumber);
                    // Only the fields read below are loaded; number is unique enough here that
                    // loadSingle is used.
                    DynamicObject obj  =  BusinessDataServiceHelper.loadSingle(EventConstants.EVT_EVENT,"number,id,source,entity,passoperparam", new QFilter[]{filter});
                    eventId =obj.getLong("id");
                    passoperparam = (Boolean) obj.get("passoperparam");
                    DynamicObject source=(DynamicObject) obj.get("source");
                    if(null != source){
                        sourceStr = (String)source.get("number");
                    }
                    // A null source number makes the code try the entity instead: entity number,
                    // then app id from WfCacheHelper, then app number. If every step fails,
                    // sourceStr stays null and null is cached.
                    if(sourceStr==null){//若为空,则根据事件的实体查询出以其为后台实体的应用
                        String eventEntity = null;
                        DynamicObject eventObj =(DynamicObject)obj.get("entity");
                        if (eventObj!=null) {
                            eventEntity = (String)eventObj.get("number");
                        }
                        if(WfUtils.isNotEmpty(eventEntity)){
                            String appidRes = WfCacheHelper.getAppIdByEntityNumber(eventEntity);
                            if(appidRes!=null) {
                                sourceStr = BizAppServiceHelp.getAppNumByAppId(appidRes);
                            }
                        }
                    }
                    // A partial map from the cache is reused, otherwise a new one is made. Values
                    // are stored as strings: id 1001 becomes "1001", and passoperparam becomes
                    // "true" or "false", which Boolean.valueOf turns back on the next cache hit (a
                    // missing value reads as false).
                    if(eventParams == null){
                        eventParams = new HashMap<>(4);
                    }
                    eventParams.put("eventId",obj.getString("id"));
                    eventParams.put("passoperparam",obj.getString("passoperparam"));
                    eventParams.put("sourceStr",sourceStr);
                    EvtCacheHelper.addCacheEventMap(eventNumber , eventParams);
                }
                jobEntity.setProcessInstanceId(eventId);
                // The null check comes first so that unboxing a null Boolean cannot throw;
                // operation variables are passed only when the event allows parameters and
                // variables were supplied.
                if (passoperparam !=null && passoperparam && variable != null) {
                    payload.put("becEventOperationParams",variable);
                }
                if(sourceStr!=null){
                    jobEntity.setAppNumForSubApp(sourceStr);
                    // The app number goes into the payload as well as the entity, because
                    // moveEvtTimerJobToExecutableJob and the other restore paths read it back from
                    // the JSON handler configuration, not from the entity.
                    payload.put(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP, sourceStr);
                    logger.debug(String.format("operateAppId--[%s]",sourceStr));
                }
                // params is non-null here, since the eventNumber was read from it.
                dealEventShower(params,jobEntity,"entityEvent");
            }else{//指定实例
                jobEntity.setProcessInstanceId(id);
                // With an explicit instance the app number is never looked up; it is set only when
                // the caller put it in the payload.
                String sourceStr = (String) payload.get(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                if(WfUtils.isNotEmpty(sourceStr)) {
                    jobEntity.setAppNumForSubApp(sourceStr);
                    logger.debug(String.format("customAppId--[%s]",sourceStr));
                }
                dealEventShower(params,jobEntity,"jsonEvent");
            }
        }
        // Runs on every path, including when there is no eventNumber, so the request context
        // always reaches the handler configuration.
        fillPayload(jobEntity , payload);
        return jobEntity;
    }

    /**
     * fillPayload is still called for its side effects (source and CREATED state); the
     * configuration it writes is then overwritten by the serialised dispatch context. The
     * context's own srcLang takes precedence when set, and the request context dump is stored on
     * the context before serialisation.
     */
    @Override
    public EvtJobEntity createCommonEvtJob(EventDispatchContext context, String type) {
        EvtJobEntity jobEntity = internalCreateLockedAsyncEventJob(false, type);
        fillPayload(jobEntity,null);
        RequestContext requestContext = RequestContext.get();
        Map<String, Object> requiredContext = WfUtils.dumpRequestContext(requestContext);
        if (context.getSrcLang() != null) {
            requiredContext.put("srcLang", context.getSrcLang());
        }
        context.set_requestContext_(requiredContext);
        jobEntity.setJobHandlerConfiguration(SerializationUtils.toJsonString(context));
        return jobEntity;
    }

    /**
     * The timer job is built first so that it carries the id copyJobInfo gives it, the root job id
     * of an executable job or the source's own id. That same id is checked; if a timer row already
     * exists, null is returned and nothing is inserted.
     */
    @Override
    public EvtTimerJobEntity moveEvtJobToTimerJob(AbstractEvtJobEntity job) {
        EvtTimerJobEntity timerJob = createTimerJobFromOtherJob(job);
        Long id = job instanceof EvtJobEntity ? ((EvtJobEntity)job).getRootJobId() : job.getId();
        if(QueryServiceHelper.exists(EventConstants.EVT_TIMERJOB, id)){
            return null;
        }
        // copyJobInfo does not copy the root trace number, so it is set here before insert.
        timerJob.setRootTraceNo(job.getRootTraceNo());
        processEngineConfiguration.getEvtTimerJobEntityManager().insert(timerJob);
        return timerJob;
    }

    /**
     * The lock owner becomes the configured lock tag when one exists; copyJobInfo copies no lock
     * fields, so otherwise the owner is left as created.
     */
    protected EvtTimerJobEntity createTimerJobFromOtherJob(AbstractEvtJobEntity otherJob) {
        EvtTimerJobEntity timerJob = processEngineConfiguration.getEvtTimerJobEntityManager().create();
        copyJobInfo(timerJob, otherJob);
        String lockTag = WfConfigurationUtil.getLockTag();
        if (WfUtils.isNotEmpty(lockTag)) {
            timerJob.setLockOwnerId(lockTag);
        }
        return timerJob;
    }

    /**
     * The dead-letter job is built before locking and reuses the id rule of copyJobInfo. Only one
     * caller per id gets past the cache lock. A dead letter that already exists for that id stops
     * the move, and a timer-job source is deleted after insert; other sources are left to the
     * caller.
     */
    @Override
    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(AbstractEvtJobEntity job,Throwable exception){
        EvtDeadLetterJobEntity deadLetterJob = createDeadLetterJobFromOtherJob(job,exception);
        Long id = job instanceof EvtJobEntity ? ((EvtJobEntity)job).getRootJobId() : job.getId();
        boolean ifneedRemoveLock = false;
        try{
            // A result of zero or less means another caller holds the lock for this id, so this
            // call backs off. ifneedRemoveLock is set only after the lock is taken, so the finally
            // block never releases a lock owned by another caller.
            if(EvtCacheHelper.putLockInc("moveEvtJobToDeadLetterJob", String.valueOf(id), 60) <= 0){
                logger.info(String.format("job[%s]正在被执行挂起，不再继续挂起",id));
                return null;
            }
            ifneedRemoveLock = true;
            //避免两次重复挂起
            ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
            // The duplicate check uses the strategy for this job's type and runs inside the lock,
            // so two concurrent suspends of the same id cannot both pass it.
            boolean exist = strategy.exsitDeadLetterJob(id);
            if(exist){
                return null;
            }
            processEngineConfiguration.getEvtDeadLetterJobEntityManager().insert(deadLetterJob);
            if (job instanceof EvtTimerJobEntity) {
                // delete the timer job from DB
                processEngineConfiguration.getEvtTimerJobEntityManager().delete((EvtTimerJobEntity) job);
            }
            return deadLetterJob;
        }finally {
            if(ifneedRemoveLock){
                EvtCacheHelper.removeLockId("moveEvtJobToDeadLetterJob", String.valueOf(id));
            }
        }
    }

    /**
     * Maps the failure onto the dead letter. A non-WFEngineException is wrapped and its own
     * message kept; a WFEngineException is used as is, with the message of its cause if it has
     * one. A null exception gets a localised default under key DefaultJobManager_1. For
     * IllegalStateException("x"), the message is "x" and the stored stack trace is that
     * exception's, since it is the wrapper's cause.
     */
    protected EvtDeadLetterJobEntity createDeadLetterJobFromOtherJob(AbstractEvtJobEntity otherJob,Throwable exception) {
        EvtDeadLetterJobEntity deadLetterJob = processEngineConfiguration.getEvtDeadLetterJobEntityManager().create();
        copyJobInfo(deadLetterJob, otherJob);

        WFEngineException wfException = null;
        if (exception != null) {
            if (!(exception instanceof WFEngineException)) {
                wfException = new WFEngineException(exception.getMessage(), exception);
                deadLetterJob.setExceptionMessage(exception.getMessage());
            } else {
                wfException = (WFEngineException) exception;
                if (exception.getCause() != null) {
                    deadLetterJob.setExceptionMessage(exception.getCause().getMessage());
                }
            }
        } else {
            wfException = new WFEngineException(ResManager.loadKDString("未知异常", "DefaultJobManager_1", "bos-wf-engine"));
            deadLetterJob.setExceptionMessage(ResManager.loadKDString("未知异常", "DefaultJobManager_1", "bos-wf-engine"));
        }
        if (wfException.getErrorCode() != null) {
            deadLetterJob.setErrorCode(wfException.getErrorCode().getCode());
        }
        deadLetterJob.setErrorType(wfException.getType());
        deadLetterJob.setSolution(wfException.getSolution());
        deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(wfException.getCause()));
        return deadLetterJob;
    }

    /**
     * A null timer job is rejected outright. A timer row that is already gone, or a job whose
     * execute lock is held, yields null with nothing changed. Otherwise the executable job is
     * inserted; the timer row is deleted and the job registered for dispatch only if that insert
     * succeeds.
     */
    @Override
    public EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity evtTimerJob,StringBuilder log) {
        if(evtTimerJob == null){
            throw new WFEngineException("Empty timer job can not be scheduled");
        }
        if(!QueryServiceHelper.exists(EventConstants.EVT_TIMERJOB, evtTimerJob.getId()))
            return null;
        // DLock holds lock info under the JOBEXECUTE key while the job runs, so a timer scan that
        // finds it must not create a second executable copy.
        if(DLock.getLockInfo(String.format(LockConstants.JOBEXECUTE,evtTimerJob.getId())) != null){
            logger.info(String.format("job[%s]正在被执行，但被timer扫描到了，走到这里很奇怪！",evtTimerJob.getId()));
            return null;
        }
        EvtJobEntity executableJob = createExecutableJobFromOtherJob(evtTimerJob);
        // The app number lives only in the JSON configuration (see createEventDispatchJob), so it
        // is copied back onto the entity; a null parse result leaves it unset.
        JSONObject jsonObject = JSON.parseObject(executableJob.getJobHandlerConfiguration());
        if(jsonObject!=null){
            String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
            logger.debug(String.format("moveEvtTimerJobToExecutableJobAppId--[%s]",appNumForSubApp));
            executableJob.setAppNumForSubApp(appNumForSubApp);
        }
        // A failed insert leaves the timer row in place, so a later scan can try again.
        boolean result = processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(executableJob);
        if(result){
            processEngineConfiguration.getEvtTimerJobEntityManager().delete(evtTimerJob);
            List<EvtJobEntity> sendMqJobs = new ArrayList<>(1);
            sendMqJobs.add(executableJob);
            // Dispatch is deferred to command-context close, so it happens only after this
            // command's work is done.
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));
            return executableJob;
        }else{
            return null;
        }
    }

    /**
     * Batch form of the single move. Null entries, rows already gone and jobs holding the execute
     * lock are skipped without error. A single listener is registered for every job inserted; for
     * example, three timer jobs of which one vanished and one failed to insert give a listener
     * with one job. The return value is always null.
     */
    @Override
    public EvtJobEntity moveEvtTimerJobToExecutableJobs(List<EvtTimerJobEntity> evtTimerJobs) {
        List<EvtJobEntity> sendMqJobs = new ArrayList<>(evtTimerJobs.size());
        for (EvtTimerJobEntity evtTimerJob:evtTimerJobs) {
            if(evtTimerJob == null){
                logger.debug("Empty timer job can not be scheduled");
                continue;
            }
            if(!QueryServiceHelper.exists(EventConstants.EVT_TIMERJOB, evtTimerJob.getId()))
                continue;
            if(DLock.getLockInfo(String.format(LockConstants.JOBEXECUTE,evtTimerJob.getId())) != null){
                logger.info(String.format("job[%s]正在被执行，但被timer扫描到了，走到这里很奇怪！",evtTimerJob.getId()));
                continue;
            }
            EvtJobEntity executableJob = createExecutableJobFromOtherJob(evtTimerJob);
            JSONObject jsonObject = JSON.parseObject(executableJob.getJobHandlerConfiguration());
            if(jsonObject!=null){
                String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                logger.debug(String.format("moveEvtTimerJobToExecutableJobAppId--[%s]",appNumForSubApp));
                executableJob.setAppNumForSubApp(appNumForSubApp);
            }
            boolean result = processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(executableJob);
            if(result){
                processEngineConfiguration.getEvtTimerJobEntityManager().delete(evtTimerJob);
                sendMqJobs.add(executableJob);
            }
        }
        if(sendMqJobs.size() > 0) {
            // The configuration chooses between the listener's "retry" mode and the default one;
            // no listener is added when nothing was moved.
            if(WfConfigurationUtil.retryIfSlowQueue()){
                Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs,"retry"));
            }
            else{
                Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));
            }
        }
        return null;
    }

    /**
     * Empty app numbers and wf, bec, wfs, wftask and bpm, in any case, are never treated as
     * disabled. An app number with no app id also returns false, and any error during lookup is
     * logged as a warning and counts as not disabled.
     */
    private boolean ifSuspendDueToAppDisabled(String appNum) {
        if(!WfUtils.isEmpty(appNum) && !appNum.equalsIgnoreCase("wf")
                && !appNum.equalsIgnoreCase("bec") && !appNum.equalsIgnoreCase("wfs")
                && !appNum.equalsIgnoreCase("wftask") && !appNum.equalsIgnoreCase("bpm"))
        {
            try {
                String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
                if(WfUtils.isEmpty(appId)){
                    return false;
                }
                Set<String> disabledSet = ManageServiceHelper.getDisabledAppIds();
                if (disabledSet != null && disabledSet.contains(appId)) {
                    logger.debug(String.format("%s-应用被禁用，激活时不处理",appId));
                    return true;
                }
            } catch (Throwable exp) {
                logger.warn(WfUtils.getExceptionStacktrace(exp));
            }
        }
        return false;
    }

    /**
     * Reactivates one dead-letter job with the given retry count. A null job or empty id throws
     * WFIllegalArgumentException. Another caller holding the lock, a row already gone, a disabled
     * app or a failed insert all give null. On success the dead letter is deleted, the job
     * registered for dispatch, and a devops indicator recorded.
     */
    @Override
    public EvtJobEntity moveDeadLetterJobToExecutableEvtJob(EvtDeadLetterJobEntity deadLetterJobEntity,int retries) {
        if (deadLetterJobEntity == null || WfUtils.isEmpty(deadLetterJobEntity.getId())) {
            throw new WFIllegalArgumentException("Null job provided");
        }
        boolean ifneedRemoveLock = false;
        try {
            if(EvtCacheHelper.putLockInc("moveEvtDeadLetterJobToExecutableJob", deadLetterJobEntity.getId().toString(), 60) <= 0){
                logger.info(String.format("job[%s]正在被执行，但被重新激活到了，走到这里很奇怪！",deadLetterJobEntity.getId()));
                return null;
            }
            ifneedRemoveLock = true;
            if(!QueryServiceHelper.exists(EventConstants.EVT_DEADLETTERJOB, deadLetterJobEntity.getId())){
                return null;
            }
            EvtJobEntity executableJob = createExecutableJobFromOtherJob(deadLetterJobEntity);
            executableJob.setRetries(retries);
            JSONObject jsonObject = JSON.parseObject(executableJob.getJobHandlerConfiguration());
            if(jsonObject!=null){
                String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                logger.debug(String.format("moveDeadLetterJobToExecutableEvtJobAppId--[%s]",appNumForSubApp));
                executableJob.setAppNumForSubApp(appNumForSubApp);

                // Returning here leaves the dead-letter row untouched, so it can be reactivated
                // later, once the app is enabled.
                if(ifSuspendDueToAppDisabled(appNumForSubApp)){
                    return null;
                }
            }
            boolean insertSuccesful = processEngineConfiguration.getEvtJobEntityManager().insertJobEntity(executableJob);
            if(!insertSuccesful)
                return null;
            // The dead letter is deleted only after the executable job was inserted, so a failure
            // before this point loses neither row.
            processEngineConfiguration.getEvtDeadLetterJobEntityManager().delete(deadLetterJobEntity);
            List<EvtJobEntity> sendMqJobs = new ArrayList<>(1);
            sendMqJobs.add(executableJob);
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));
            collectRecoverTimerJob(executableJob);
            return executableJob;
        }finally {
            if(ifneedRemoveLock){
                EvtCacheHelper.removeLockId("moveEvtDeadLetterJobToExecutableJob", deadLetterJobEntity.getId().toString());
            }
        }
    }

    /**
     * Records a "becAsyncMessage" "fail" indicator with value -1 only when the job's create date
     * is later than the devops async message start time.
     */
    private void collectRecoverTimerJob(EvtJobEntity acquiredJob) {
        Date asyncMessageStartTime = WFDevopsUtils.getAsyncMessageStartTime();
        if (acquiredJob.getCreateDate().after(asyncMessageStartTime)) {
            WorkflowDevopsService.create().exceutionDataCollection(
                    new IndicatorInfo("becAsyncMessage", "fail", -1));
        }
    }

    /**
     * Shared by the timer, dead-letter and batch restore paths: a new executable entity gets the
     * copied fields, the current source and fresh lock properties.
     */
    protected EvtJobEntity createExecutableJobFromOtherJob(AbstractEvtJobEntity job) {
        EvtJobEntity executableJob = null;
        String source = JobHandleStrategyFactory.getWFSource();
        executableJob = processEngineConfiguration.getEvtJobEntityManager().create();
        copyJobInfo(executableJob, job);
        executableJob.setSource(source);
        JobUtil.setJobLockProperty(executableJob,processEngineConfiguration,getAsyncExecutor());
        return executableJob;
    }

    /**
     * Id rule: from an executable job, the target takes that job's root job id; into an executable
     * job from another form, the target keeps its own id, records the source id as root job id and
     * is set CREATED; otherwise the id is copied. For example, dead letter 500 becomes an
     * executable job with root 500, and moving that job to a timer gives timer id 500 again.
     * Creation date, root trace number, lock fields and source are not copied.
     */
    protected AbstractJobEntity copyJobInfo(AbstractEvtJobEntity copyToJob,AbstractEvtJobEntity copyFromJob) {
        copyToJob.setDuedate(copyFromJob.getDuedate());
        copyToJob.setExclusive(copyFromJob.isExclusive());
        copyToJob.setExecutionId(copyFromJob.getExecutionId());
        if(copyFromJob instanceof  EvtJobEntity) {
            copyToJob.setId(((EvtJobEntity)copyFromJob).getRootJobId());
        } else if (copyToJob instanceof EvtJobEntity) {
            ((EvtJobEntity) copyToJob).setRootJobId(copyFromJob.getId());
            ((EvtJobEntity) copyToJob).setState(JobStateEnum.CREATED.getNumber());
        } else {
            copyToJob.setId(copyFromJob.getId());
        }
        copyToJob.setJobHandlerConfiguration(copyFromJob.getJobHandlerConfiguration());
        copyToJob.setJobHandlerType(copyFromJob.getJobHandlerType());
        copyToJob.setJobType(copyFromJob.getJobType());
        copyToJob.setExceptionMessage(copyFromJob.getExceptionMessage());
        copyToJob.setProcessDefinitionId(copyFromJob.getProcessDefinitionId());
        copyToJob.setProcessInstanceId(copyFromJob.getProcessInstanceId());
        copyToJob.setRepeat(copyFromJob.getRepeat());
        copyToJob.setRetries(copyFromJob.getRetries());
        copyToJob.setBusinessKey(copyFromJob.getBusinessKey());
        copyToJob.setEntityNumber(copyFromJob.getEntityNumber());
        copyToJob.setOperation(copyFromJob.getOperation());
        copyToJob.setElementId(copyFromJob.getElementId());

        copyToJob.setExecutorServer(copyFromJob.getExecutorServer());
        copyToJob.setBizTraceNo(copyFromJob.getBizTraceNo());
        copyToJob.setRootEventInstId(copyFromJob.getRootEventInstId());
        copyToJob.setBizKey(copyFromJob.getBizKey());
        copyToJob.setSrcTraceId(copyFromJob.getSrcTraceId());
        copyToJob.setSrcJobId(copyFromJob.getSrcJobId());
        // Returned typed as AbstractJobEntity; callers here ignore the result.
        return copyToJob;
    }

    /**
     * Each job is inserted, then one listener is registered for the same list object; an empty
     * list still registers a listener.
     */
    @Override
    public void eventSendMqdirct(List<EvtJobEntity> jobs){
        for (EvtJobEntity job:jobs) {
            processEngineConfiguration.getEvtJobEntityManager().insert(job);
        }
        Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(jobs));
    }

    /**
     * Returns the number of jobs actually rebuilt, which can be less than the ids found when some
     * are locked or already gone.
     */
    @Override
    public int moveAbnormalInstanceToJob(List<Long> ids){
        List<EvtAbnormalInstanceEntity> abnormalInstances = processEngineConfiguration.getEvtAbnormalInstanceEntityManager().findJobsByIds(ids);
        if(abnormalInstances == null || abnormalInstances.size()< 1){
            return 0;
        }
        return moveAbnormalInstanceToJobs(abnormalInstances);
    }

    /**
     * Loads at most count abnormal instances for the subscription. When none are left,
     * CompleteRelieveSuspendSubCmd runs for that subscription in the current command context and 0
     * is returned.
     */
    @Override
    public int moveAbnormalInstanceToJob(Long subscriptionId,int count){
        List<EvtAbnormalInstanceEntity> abnormalInstances = processEngineConfiguration.getEvtAbnormalInstanceEntityManager().findJobsBySubscriptionIds(subscriptionId,count);
        if(abnormalInstances == null || abnormalInstances.size()< 1){
            new CompleteRelieveSuspendSubCmd(subscriptionId).execute(Context.getCommandContext());
            return 0;
        }
        return moveAbnormalInstanceToJobs(abnormalInstances);
    }

    /**
     * Returns the size of the input list, counting jobs that the per-job move skipped because of
     * the lock or a missing row.
     */
    @Override
    public int moveEvtJobToAbnormalInstance(List<EvtJobEntity> jobs){
        if(jobs == null || jobs.size()< 1){
            return 0;
        }
        for (EvtJobEntity job : jobs) {
            moveEvtJobToAbnormalInstance(job);
        }
        return jobs.size();
    }

    /**
     * Same pattern for timer jobs of a subscription, up to count; the return value is the number
     * found, not the number moved.
     */
    @Override
    public int moveTimerJobToAbnormal(Long subscriptionId,int count){
        List<EvtTimerJobEntity> timerJobs = processEngineConfiguration.getEvtTimerJobEntityManager().findJobsBySubscriptionIds(subscriptionId,count);
        if(timerJobs == null || timerJobs.size()< 1){
            return 0;
        }
        for (EvtTimerJobEntity job :timerJobs){
            moveTimerJobToAbnormal(job);
        }
        return timerJobs.size();
    }

    /**
     * The executable row is deleted before the abnormal instance is inserted; transforJob keeps
     * the same id, so the row keeps its identity across the move.
     */
    private void moveEvtJobToAbnormalInstance(EvtJobEntity job){
        boolean ifneedRemoveLock = false;
        try{
            if(EvtCacheHelper.putLockInc("moveEvtJobToAbnormalInstance", String.valueOf(job.getId()), 60) <= 0){
                logger.info(String.format("job[%s]正在被执行，但被重新激活到了。",job.getId()));
                return;
            }
            ifneedRemoveLock = true;
            if(!QueryServiceHelper.exists(EventConstants.EVT_JOB, job.getId())){
                return;
            }
            processEngineConfiguration.getEvtJobEntityManager().delete(job);
            EvtAbnormalInstanceEntity abnormalInstance = processEngineConfiguration.getEvtAbnormalInstanceEntityManager().create();
            transforJob(abnormalInstance,job);
            processEngineConfiguration.getEvtAbnormalInstanceEntityManager().insert(abnormalInstance);
        }finally {
            if(ifneedRemoveLock){
                EvtCacheHelper.removeLockId("moveEvtJobToAbnormalInstance", String.valueOf(job.getId()));
            }
        }
    }

    private void moveTimerJobToAbnormal(EvtTimerJobEntity job){
        boolean ifneedRemoveLock = false;
        try{
            // The lock name is the same as in moveEvtJobToAbnormalInstance, so an executable job
            // and a timer job with the same id cannot be moved to abnormal at the same time.
            if(EvtCacheHelper.putLockInc("moveEvtJobToAbnormalInstance", String.valueOf(job.getId()), 60) <= 0){
                logger.info(String.format("job[%s]正在被执行，但被重新激活到了。",job.getId()));
                return;
            }
            ifneedRemoveLock = true;
            if(!QueryServiceHelper.exists(EventConstants.EVT_TIMERJOB, job.getId())){
                return ;
            }
            processEngineConfiguration.getEvtTimerJobEntityManager().delete(job);
            EvtAbnormalInstanceEntity abnormalInstance = processEngineConfiguration.getEvtAbnormalInstanceEntityManager().create();
            transforJob(abnormalInstance,job);
            // The id taken from the timer job is cleared and kept as the root job id instead, and
            // state is reset to CREATED, since a timer job has no state of its own to copy.
            abnormalInstance.setId(null);
            abnormalInstance.setState(JobStateEnum.CREATED.getNumber());
            abnormalInstance.setRootJobId(job.getId());
            processEngineConfiguration.getEvtAbnormalInstanceEntityManager().insert(abnormalInstance);
        }finally {
            if(ifneedRemoveLock){
                EvtCacheHelper.removeLockId("moveEvtJobToAbnormalInstance", String.valueOf(job.getId()));
            }
        }
    }

    /**
     * Builds jobs one by one and registers a single listener for every one that was created;
     * returns that count, 0 when all were skipped.
     */
    private int moveAbnormalInstanceToJobs(List<EvtAbnormalInstanceEntity> abnormalInstances) {
        List<EvtJobEntity> sendMqJobs = new ArrayList<>(abnormalInstances.size());
        for (EvtAbnormalInstanceEntity abnormalInstance :abnormalInstances) {
            EvtJobEntity job = moveAbnormalInstanceToJob(abnormalInstance);
            if(job!=null){
                sendMqJobs.add(job);
            }
        }
        if(sendMqJobs.size() > 0){
            Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(sendMqJobs));
        }
        return sendMqJobs.size();
    }

    /**
     * transforJob gives the new job the abnormal instance's id and lock fields; setJobLockProperty
     * then overwrites the lock data, and the app number is read back from the JSON configuration.
     */
    private EvtJobEntity moveAbnormalInstanceToJob(EvtAbnormalInstanceEntity abnormalInstance) {
        boolean ifneedRemoveLock = false;
        try{
            if(EvtCacheHelper.putLockInc("moveAbnormalInstanceToJob", String.valueOf(abnormalInstance.getId()), 60) <= 0){
                logger.info(String.format("job[%s]正在被执行，但被重新激活到了。",abnormalInstance.getId()));
                return null;
            }
            ifneedRemoveLock = true;
            if(!QueryServiceHelper.exists(EventConstants.EVT_ABNORMALINSTANCE, abnormalInstance.getId()))
                return null;
            EvtJobEntity job = processEngineConfiguration.getEvtJobEntityManager().create();
            transforJob(job,abnormalInstance);
            String source = JobHandleStrategyFactory.getWFSource();
            job.setSource(source);
            JobUtil.setJobLockProperty(job,processEngineConfiguration,getAsyncExecutor());

            JSONObject jsonObject = JSON.parseObject(job.getJobHandlerConfiguration());
            if(jsonObject!=null){
                String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                logger.info(String.format("moveAbnormalInstanceToJob--[%s]",appNumForSubApp));
                job.setAppNumForSubApp(appNumForSubApp);
            }

            // The abnormal row is deleted before the job is inserted, with both steps inside the
            // lock.
            processEngineConfiguration.getEvtAbnormalInstanceEntityManager().delete(abnormalInstance);
            processEngineConfiguration.getEvtJobEntityManager().insert(job);
            return job;
        }finally {
            if(ifneedRemoveLock){
                EvtCacheHelper.removeLockId("moveAbnormalInstanceToJob", String.valueOf(abnormalInstance.getId()));
            }
        }
    }

    /**
     * Copies each job into a new abnormal instance and inserts it, with no lock, no existence
     * check and no deletion of the source job.
     */
    @Override
    public void eventSuspend(List<EvtJobEntity> jobs){
        for (EvtJobEntity job:jobs) {
            EvtAbnormalInstanceEntity entity = processEngineConfiguration.getEvtAbnormalInstanceEntityManager().create();
            transforJob(entity,job);
            processEngineConfiguration.getEvtAbnormalInstanceEntityManager().insert(entity);
        }
    }

    /**
     * Unlike copyJobInfo, this keeps the source id and the create and modify dates and the root
     * trace number, but copies neither executor server nor business trace number.
     */
    protected AbstractEvtJobEntity transforJob(AbstractEvtJobEntity copyToJob,AbstractEvtJobEntity copyFromJob){
        copyToJob.setId(copyFromJob.getId());
        copyToJob.setCreateDate(copyFromJob.getCreateDate());
        copyToJob.setExecutionId(copyFromJob.getExecutionId());
        copyToJob.setExceptionMessage(copyFromJob.getExceptionMessage());
        copyToJob.setModifyDate(copyFromJob.getModifyDate());
        copyToJob.setRootTraceNo(copyFromJob.getRootTraceNo());
        copyToJob.setDuedate(copyFromJob.getDuedate());
        copyToJob.setExclusive(copyFromJob.isExclusive());
        copyToJob.setJobHandlerConfiguration(copyFromJob.getJobHandlerConfiguration());
        copyToJob.setJobHandlerType(copyFromJob.getJobHandlerType());
        copyToJob.setJobType(copyFromJob.getJobType());
        copyToJob.setProcessDefinitionId(copyFromJob.getProcessDefinitionId());
        copyToJob.setProcessInstanceId(copyFromJob.getProcessInstanceId());
        copyToJob.setRepeat(copyFromJob.getRepeat());
        copyToJob.setRetries(copyFromJob.getRetries());
        copyToJob.setBusinessKey(copyFromJob.getBusinessKey());
        copyToJob.setEntityNumber(copyFromJob.getEntityNumber());
        copyToJob.setOperation(copyFromJob.getOperation());
        copyToJob.setElementId(copyFromJob.getElementId());
        copyToJob.setSrcJobId(copyFromJob.getSrcJobId());
        copyToJob.setRootEventInstId(copyFromJob.getRootEventInstId());
        copyToJob.setBizKey(copyFromJob.getBizKey());
        copyToJob.setSrcTraceId(copyFromJob.getSrcTraceId());
        // Runtime fields exist only on executable jobs, so they are copied only between two of
        // them.
        if(copyFromJob instanceof EvtJobEntity && copyToJob instanceof EvtJobEntity){
            ((EvtJobEntity) copyToJob).setDuration(((EvtJobEntity) copyFromJob).getDuration());
            ((EvtJobEntity) copyToJob).setSource(((EvtJobEntity) copyFromJob).getSource());
            ((EvtJobEntity) copyToJob).setState(((EvtJobEntity) copyFromJob).getState());
            ((EvtJobEntity) copyToJob).setEndTime(((EvtJobEntity) copyFromJob).getEndTime());
            ((EvtJobEntity) copyToJob).setRootJobId(((EvtJobEntity) copyFromJob).getRootJobId());
            ((EvtJobEntity) copyToJob).setLockExpirationTime(((EvtJobEntity) copyFromJob).getLockExpirationTime());
            ((EvtJobEntity) copyToJob).setLockOwnerId(((EvtJobEntity) copyFromJob).getLockOwnerId());
            ((EvtJobEntity) copyToJob).setSuccess(((EvtJobEntity) copyFromJob).isSuccess());
        }
        // Timer jobs carry lock fields too, which move into an executable target here.
        if(copyFromJob instanceof EvtTimerJobEntity && copyToJob instanceof EvtJobEntity){
            ((EvtJobEntity) copyToJob).setLockExpirationTime(((EvtTimerJobEntity) copyFromJob).getLockExpirationTime());
            ((EvtJobEntity) copyToJob).setLockOwnerId(((EvtTimerJobEntity) copyFromJob).getLockOwnerId());
        }
        return copyToJob;
    }

    /**
     * Finds dead letters of the subscription from the last 365 days, newest first, at most count
     * rows. The window is 365*24*3600*1000L = 31,536,000,000 ms; the long literal keeps the
     * product from overflowing int. No rows gives -1, so callers can tell that from 0, where rows
     * existed but none were moved.
     */
    @Override
    public int moveDeadLetterJobToExecutableEvtJob(Long subscriptionId,int count){
        QFilter[] filters = new QFilter[]{new QFilter("executionid","=",subscriptionId),
                new QFilter("createDate",">",new Date(processEngineConfiguration.getClock().getCurrentTime().getTime()-365*24*3600*1000L))};
        DynamicObjectCollection dyns = QueryServiceHelper.query(EventConstants.EVT_DEADLETTERJOB, Context.getCommandContext().getEvtDeadLetterJobEntityManager().getSelectFields(), filters,"createdate desc",count);
        if(dyns == null || dyns.size() < 1 ){
            return -1;
        }
        int num = 0;
        // Every reactivated job gets the configured retry count, whatever its dead letter had
        // left.
        int retries = Context.getCommandContext().getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries();
        for (DynamicObject dyn:dyns) {
            // Each row is wrapped as a dead-letter entity and goes through the single-job move,
            // with its lock and checks; only non-null results are counted.
            if(moveDeadLetterJobToExecutableEvtJob(new EvtDeadLetterJobEntityImpl(dyn),retries) != null){
                num++;
            }
        }
        return num;
    }

}
