/*
 * Manages evt_job entities: it loads and claims jobs to run, inserts new jobs, looks jobs up, and
 * records job runs in t_evt_jobrecord. findEvtJobsToExecute queries jobs whose lock has expired
 * within a configurable window. It drops jobs already running on a live executor, moves jobs older
 * than a day to the dead-letter table, and relocks the rest. It writes their lock columns in one
 * batch update through EvtJobDAO and caches the first and last claimed ids for the sharing id. The
 * lookup methods read evt_job first and then the history manager from the command context.
 * saveOrUpdateByVerifySql builds a conditional insert or update for the job record table.
 */
package kd.bos.bec.engine.persistence.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchVerifySqlInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class EvtJobEntityManagerImpl extends AbstractEntityManager<EvtJobEntity>
    implements EvtJobEntityManager {

    public EvtJobEntityManagerImpl(final ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_job";
    }

    @Override
    public Class<? extends EvtJobEntity> getManagedEntityClass() {
        return EvtJobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Column list that findEvtJobsToExecute passes to BusinessDataServiceHelper.load; a
        // property missing here is not requested by that load.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,srcTraceId,bizKey,rootEventInstId";
    }

    @Override
    public List<EvtJobEntity> findEvtJobsToExecute(final Page page) {
        String sharingId =
                EvtCacheHelper.getSharingIdOfDbRouteKey(DBRoute.workflow.getRouteKey());
        // When the workflow route has a sharing id and EvtEngineUtils.checkIfContinue refuses it,
        // the scan returns an empty list before any query or cache change.
        if (sharingId != null && !EvtEngineUtils.checkIfContinue(sharingId)) {
            return Collections.emptyList();
        }
        final List<EvtJobEntity> result = new ArrayList<>();

        Date now = getClock().getCurrentTime();

        Object val = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ACQUIRESTEPBEC);// 单位：天
        Object countVal = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ACQUIRECOUNTBEC);
        int step = 3;
        int count = 50;
        // Both values sit in one try block: if the step parses and the count does not, the new
        // step is kept and the count stays at 50.
        try {
            if (null != val) {
                step = Integer.parseInt(String.valueOf(val));
            }
            if(null != countVal){
                count = Integer.parseInt(String.valueOf(countVal));
            }

        } catch (Exception e) {
            logger.warn("val在类型转换时出错！原因：%s" + e.getMessage());
        }
        // The window runs from step days before now up to now; with the default step 3 it starts 3
        // × 86,400,000 = 259,200,000 ms earlier.
        Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);
        List<String> param = new ArrayList<String>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());
        param.add(JobStateEnum.EXECUTING.getNumber());
        QFilter lockTimeLargeFilter = new QFilter(EvtJobEntityImpl.LOCKEXPIRATIONTIME, ">=", startTime);
        QFilter lockTimeLessFilter = new QFilter(EvtJobEntityImpl.LOCKEXPIRATIONTIME, "<=", now);
        QFilter stateFilter = new QFilter(EvtJobEntityImpl.STATE, "in", param);

        // Selects jobs in created, preexecuting or executing state whose lock expired inside the
        // window, oldest expiry first, at most count rows (default 50).
        QFilter[] filters = new QFilter[]{lockTimeLargeFilter, lockTimeLessFilter, stateFilter};
        DynamicObject[] dys = BusinessDataServiceHelper.load(this.getEntityName(), getSelectFields(), filters,
                EvtJobEntityImpl.LOCKEXPIRATIONTIME + " asc", count);
        List<EvtJobEntity> ret = new ArrayList<>(dys.length);
        if (dys != null && dys.length > 0) {
            for (DynamicObject t : dys) {
                ret.add(create(t));
            }
        }
        List<Object[]> params = new ArrayList<Object[]>();
        List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
        if (!ret.isEmpty()) {
            for (EvtJobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }

                // A job whose root job is marked as currently executing in the workflow cache is
                // skipped and left untouched for later scans.
                if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                    logger.debug(
                        String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。",
                            entity.getId()));
                    continue;
                }

                /*
                 * 处于前序执行中(PREEXECUTING)或执行中(EXECUTING)且执行机仍存活的任务跳过，
                 * 下个扫描周期继续扫
                 */
                if ((JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState())
                        || JobStateEnum.EXECUTING.getNumber().equals(entity.getState()))
                        && EvtUtils.checkJobExecutorAlive(entity, services)) {
                    continue;
                }

                // Any exception from one job is logged and that job is left out of both the batch
                // update and the result, so the other jobs still proceed.
                try {
                    // 有效期：1天
                    if (entity.getCreateDate() != null
                            && new Date(WfUtils.now().getTime() - 24 * 60 * 60 * 1000).after(entity.getCreateDate())) {
                        String markId = String.format(LockConstants.MOVETODEADLETTERJOB, entity.getId());
                        boolean flag = false;
                        try {
                            // 加锁保证线程安全
                            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                                flag = true;
                                WFEngineException e = new WFEngineException(
                                        new RuntimeException(ResManager.loadKDString("底层组件异常",
                                                "EvtJobEntityManagerImpl_1", "bos-wf-engine",
                                                new Object[0])),
                                        WFErrorCode.jobUnKnowError());
                                new MoveEvtJobToDeadLetterJobCmd(entity, e)
                                        .execute(Context.getCommandContext());
                            }
                        } finally {
                            // The mark is removed only if this caller set it, so a mark held by
                            // another caller stays in place.
                            if (flag) {
                                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
                            }
                        }
                        continue;
                    }
                    // Relocks the job for this executor. The lock expiration and owner read back
                    // below are the values written to the database.
                    JobUtil.setJobLockProperty(entity,
                            this.processEngineConfiguration,
                            this.getAsyncExecutor());
                    // 修改状态
                    if (JobStateEnum.EXECUTING.getNumber()
                            .equalsIgnoreCase(entity.getState())) {
                        // An executing job whose executor is no longer alive drops back to
                        // preexecuting before it is handed out again.
                        entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                    }
                    JSONObject jsonObject = JSON.parseObject(entity.getJobHandlerConfiguration());
                    if (jsonObject != null) {
                        String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                        logger.debug(String.format("findExpiredJobs--Id[%s]--AppId--[%s]", entity.getId(), appNumForSubApp));
                        entity.setAppNumForSubApp(appNumForSubApp);
                    }
                    // Row order is lock expiration, lock owner, retries, state, id, which is the
                    // parameter order jobDao.update receives.
                    params.add(new Object[]{entity.getLockExpirationTime(), entity.getLockOwnerId(),
                            entity.getRetries(), entity.getState(), entity.getId()});

                    result.add(entity);
                } catch (Exception e) {
                    logger.warn(String.format(
                            "job[%s] occurs error when acquiring query in wfs job, error msg is [%s]",
                            entity.getId(), e.getMessage()));
                }
            }

            if (!params.isEmpty()) {
                // All claimed jobs are written in one batch after the loop; nothing is written
                // when every job was skipped or failed.
                EvtJobDAO jobDao = (EvtJobDAO) TypesContainer
                        .getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
                jobDao.update(DBRoute.workflow.getRouteKey(), params);
            }
        }
        
        // The old acquired-id entry is cleared on every scan that gets this far. When the result
        // has one job, only its id is stored; when it has several, the first and last ids in
        // lock-expiry order are stored; when it is empty, nothing is stored.
        EvtCacheHelper.removeAcquireEvtJobId(sharingId);
        if (result != null) {
            if (result.size() == 1) {
                EvtCacheHelper.putAcquireEvtJobId(sharingId,
                        new String[] {result.get(0).getId().toString()});
            } else if (result.size() > 1) {
                EvtCacheHelper.putAcquireEvtJobId(sharingId,
                        new String[] {result.get(0).getId().toString(),
                                result.get(result.size() - 1).getId().toString()});
            }
        }
        return result;
    }

    @Override
    public boolean insertJobEntity(final EvtJobEntity job) {
        // Always fires the create event and always returns true, since doInsert has no failing
        // path of its own.
        return doInsert(job, true);
    }

    @Override
    public void insert(final EvtJobEntity jobEntity, final boolean fireCreateEvent) {
        // Same insert as insertJobEntity, but the caller decides whether the create event fires
        // and the boolean result is dropped.
        doInsert(jobEntity, fireCreateEvent);
    }

    protected boolean doInsert(final EvtJobEntity jobEntity, final boolean fireCreateEvent) {
        super.insert(jobEntity, fireCreateEvent);

        // 如果没有父任务id, 设置rootJobId
        if (WfUtils.isEmpty(jobEntity.getRootJobId())) {
            jobEntity.setRootJobId(jobEntity.getId());
        }
        return true;
    }

    @Override
    public EvtJobEntity findByTraceId(final String srcTraceId) {
        // Despite the parameter name, the filter is on rootTraceNo and keeps only rows with a
        // nonzero executionid; at most one row is taken.
        final EntityQueryBuilder<EvtJobEntity> eb = this.createQueryBuilder()
                .addFilter("rootTraceNo", "=", srcTraceId).addFilter("executionid", "!=", 0)
                .setLimit(1);
        final List<EvtJobEntity> ret = this.findByQueryBuilder(eb, false);
        if (!ret.isEmpty()) {
            return ret.get(0);
        }
        // evt_job中未找到时再查evt_hi_job
        EvtJobEntity retHis = Context.getCommandContext().getEvtHiJobEntityManager()
                .findHiJobByTraceId(srcTraceId);
        if (retHis != null) {
            return retHis;
        }
        return null;
    }

    @Override
    public List<EvtJobEntity> findByRootEvtInstIds(Long firstEvtInstId) {
        final EntityQueryBuilder<EvtJobEntity> eb = this.createQueryBuilder()
                .addFilter("rootEventInstId", "=", firstEvtInstId);
        List<EvtJobEntity> res = this.findByQueryBuilder(eb, false);

        // History jobs are queried every time, even when evt_job already has matches.
        List<EvtJobEntity> resHis = Context.getCommandContext().getEvtHiJobEntityManager()
                .findHiJobByRootEvtInstIds(firstEvtInstId);
        // Current jobs come first with history jobs appended to the same list; when evt_job has
        // none, the history result is returned as is, so the method can return null.
        if (res != null && res.size() >= 1) {
            if (resHis != null && resHis.size() >= 1) {
                res.addAll(resHis);
                return res;
            }
            return res;
        }

        return resHis;
    }

    @Override
    public EvtJobEntity findBothJobById(Long jobId) {
        // Looks up the live table first and falls back to the history manager only when the id is
        // not found there.
        EvtJobEntity job = this.findById(jobId);
        if(job == null) {
            job = Context.getCommandContext().getEvtHiJobEntityManager().findById(jobId);
        }
        return job;
    }

    @Override
    public void saveOrUpdateByVerifySql(ExecuteJob job,boolean ifWillInsert){
        String sql = null;
        List<Object[]> params = new ArrayList<>(1);
        // The insert version runs as insert-select with a not-exists guard, so it adds a row only
        // when the id is in neither t_evt_jobrecord nor t_evt_deadletterjob. The id is therefore
        // bound three times, once as fid and twice in the guards.
        if(ifWillInsert){
            sql = "insert into t_evt_jobrecord" +
                    "(fid, ftype, flockexptime, flockownerid, fexclusive, fexecutionid, fprocessinstanceid, fprocdefid, fretries, fduedate," +
                    " frepeat, fhandlertype, fbusinesskey, foperation, fentitynumber, felementid, fcreatedate, fmodifydate, fsrcjobid, froottraceno," +
                    " fexecutor, fsuccess, fendtime, fduration, fstate, fsource, frootjobid, fexceptionmsg, fhandlercfg, frooteventinstid, fsrctraceid," +
                    "fbizkey)" +
                    "select ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                    " where not exists (select 1 from t_evt_jobrecord where fid = ?) and not exists (select 1 from t_evt_deadletterjob where fid = ?)";
            // Parameters follow the column list one by one: 32 values plus the two guard ids.
            // Booleans become the chars '1' and '0', and null longs and strings become 0 and a
            // single space. The job must be an EvtJobEntity, because several values come from
            // casting it.
            params.add(new Object[]{job.getId(), defultString(job.getJobType()), job.getLockExpirationTime(), defultString(job.getLockOwnerId()),
                    job.isExclusive() ? '1' : '0', defultLong(job.getExecutionId()), defultLong(job.getProcessInstanceId()),
                    defultLong(job.getProcessDefinitionId()), job.getRetries(), job.getDuedate(), defultString(job.getRepeat()),
                    defultString(job.getJobHandlerType()), defultString(job.getBusinessKey()), defultString(job.getOperation()), defultString(job.getEntityNumber()),
                    defultString(job.getElementId()), job.getCreateDate(), job.getModifyDate(), defultLong(job.getSrcJobId()),
                    defultString(job.getRootTraceNo()), defultString(job.getExecutor()), job.isSuccess() ? '1' : '0',
                    // 取当前时间
                    Context.getProcessEngineConfiguration().getClock().getCurrentTime(), defultLong(job.getDuration()),
                    defultString(job.getState()), defultString(job.getSource()), defultLong(((EvtJobEntity)job).getRootJobId()), defultString(job.getExceptionMessage()),
                    defultString(job.getJobHandlerConfiguration()), defultLong(((EvtJobEntity)job).getRootEventInstId()),defultString(((EvtJobEntity)job).getSrcTraceId()),
                    defultString(((EvtJobEntity)job).getBizKey()),job.getId(),job.getId()});
        }else{
            // The update only touches records still in created, received or executing, so a record
            // already in any other state keeps its values.
            sql = "update t_evt_jobrecord set fstate = ?,fexceptionmsg = ?,fendtime = ?,fduration = ?," +
                    "fexclusive = ?,fbizkey = ?,fretries = ?,frooteventinstid = ?,fsuccess = ?" +
                    " where fid = ? and fstate in ('created','received','executing')";
            params.add(new Object[]{defultString(job.getState()),defultString(job.getExceptionMessage()),
                    // 取当前时间
                    Context.getProcessEngineConfiguration().getClock().getCurrentTime(),
                    defultLong(job.getDuration()), job.isExclusive() ? '1' : '0',
                    defultString(((EvtJobEntity)job).getBizKey()), job.getRetries(), defultLong(((EvtJobEntity)job).getRootEventInstId()),
                    job.isSuccess() ? '1' : '0', job.getId()});
        }
        // Both versions go to the DbSqlSession through addVerifySqlInfos, with the job id and
        // class attached.
        this.getDbSqlSession().addVerifySqlInfos(new BatchVerifySqlInfo(sql,params,1,!ifWillInsert,job.getClass(),job.getId()));
        // ENTITY_UPDATED is dispatched for inserts as well as updates, but only when the event
        // dispatcher is enabled.
        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, job));
        }
    }

    /**
     * Turns a null id or duration into 0 before it is bound as a SQL parameter.
     */
    private Long defultLong(Long inputLong){
        if(inputLong == null){
            return 0L;
        }
        return inputLong;
    }

    /**
     * Turns a null string into a single space before it is bound as a SQL parameter.
     */
    private String defultString(String inputString){
        if(inputString == null){
            return " ";
        }
        return inputString;
    }
}
