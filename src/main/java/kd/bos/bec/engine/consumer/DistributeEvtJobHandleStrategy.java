/*
 * Handles event jobs for the distributed executor by reading and writing them through a shared
 * EvtJobDAO singleton, routed by a database key derived from the message source. An incoming
 * message restores its request context and loads the job by id, and a finished job is deleted.
 * findExpiredJobs is the recovery pass: it scans expired jobs, skips those still running on a live
 * node, and moves jobs older than a day to the dead-letter store under a cache mark. It re-arms
 * the rest by resetting lock fields and state, then writes them back in one batch update.
 * setSource must run before lookups and state updates, since they use the route key it sets.
 */
package kd.bos.bec.engine.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

public class DistributeEvtJobHandleStrategy implements JobHandleStrategy {
    protected Log logger = LogFactory.getLog(getClass());
    /**
     * Supplies the command executor and async executor used by findExpiredJobs.
     */
    private ProcessEngineConfigurationImpl pf;
    /**
     * Set by setSource and passed to findJob, updateJobState and updateJobErrorMsg; it stays null
     * until setSource runs.
     */
    private String dbRouteKey;

    public DistributeEvtJobHandleStrategy() {}

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    /**
     * Restores the request context carried in jobHandlerConfiguration, when present, before
     * loading the job, so the lookup runs under the sender's context. The id entry must be a Long
     * or the cast fails. A null map returns null.
     */
    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {

        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            Long id = (Long) jsonObject.get("id");

            return findJob(id, false);
        }
        return null;
    }

    /**
     * A finished job is removed from storage rather than marked complete; a null job is ignored.
     */
    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        if (jobEntity != null) {
            deleteJob(jobEntity);
        }
    }

    @Override
    public void deleteJob(ExecuteJob jobEntity) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.deleteJob((EvtJobEntity) jobEntity);
    }

    /**
     * The cache flag is not consulted; every lookup goes to the DAO with the route key from
     * setSource.
     */
    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        return jobDao.findById(id, dbRouteKey);
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        List<EvtJobEntity> result = new ArrayList<>();
        EvtJobDAO jobDao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        List<EvtJobEntity> ret = jobDao.findExpiredJobs(dbKey);
        // Nothing expired gives an empty list, not null, so callers need no null check.
        if (ret == null || ret.isEmpty()) {
            return result;
        }

        List<Object[]> params = new ArrayList<>();
        // Live service nodes are fetched once and reused to check each job's executor.
        List<ServiceInfo> services = WfCommonUtil.getServiceNodes();
        for (EvtJobEntity entity : ret) {
            if (WfUtils.isEmpty(entity.getId())) {
                continue;
            }
            // A job whose root id is marked as executing in the cache is skipped. The log notes
            // that if the service stopped mid-execution, such a mark can only be cleared by hand.
            if (WfCacheHelper.isCurrentExecutingJob(entity.getRootJobId())) {
                logger.info(
                    String.format(
                        "job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。",
                        entity.getId()));
                continue;
            }
            // A job is recovered when it is in neither PREEXECUTING nor EXECUTING state, or when
            // its executor is no longer among the live nodes. For example, an EXECUTING job whose
            // node is gone is picked up, while one on a live node is left alone.
            if ((!JobStateEnum.PREEXECUTING.getNumber().equals(entity.getState())
                && !JobStateEnum.EXECUTING.getNumber().equals(entity.getState())) || !EvtUtils.checkJobExecutorAlive(entity, services)) {
                try {
                    //创建超过一天的任务移入死信队列并删除
                    if (entity.getCreateDate() != null && new Date(WfUtils.now().getTime() - 86400000L).after(entity.getCreateDate())) {
                        String markId = String.format(LockConstants.MOVETODEADLETTERJOB, entity.getId());
                        boolean flag = false;
                        try {
                            // Only a caller whose putCurrentExecuteBySceneAndKey returns above
                            // zero moves the job. flag records that, so the finally block clears
                            // only a mark this call set.
                            if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                                flag = true;
                                DynamicObject queryDLJob = null;
                                try {
                                    // A failed lookup is logged and treated like a missing
                                    // dead-letter record, so the move is still attempted.
                                    queryDLJob = BusinessDataServiceHelper.loadSingle(entity.getRootJobId(), "evt_deadletterjob");
                                } catch (Exception exception) {
                                    logger.warn(ExceptionUtils.getExceptionStackTraceMessage(exception));
                                }
                                if (queryDLJob == null) {
                                    // The move runs in its own new transaction with a generic
                                    // component error as the cause. It is skipped when a
                                    // dead-letter record with the root job id already exists.
                                    CommandConfig commandConfig = this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                                    WFEngineException e = new WFEngineException(new RuntimeException(ResManager.loadKDString("底层组件异常", "EvtJobEntityManagerImpl_1", "bos-wf-engine", new Object[0])), WFErrorCode.jobUnKnowError());
                                    this.pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd(entity, e));
                                }
                                // The job is deleted whether or not a dead-letter record was
                                // written by this call.
                                deleteJob(entity);
                            }
                        } finally {
                            if (flag) {
                                WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
                            }
                        }

                        // Retired jobs, and jobs whose mark another caller holds, are left out of
                        // both the result and the batch update.
                        continue;
                    }
                    // Re-arming sets a fresh lock owner and expiration, and an EXECUTING job is
                    // put back to PREEXECUTING so it runs again.
                    JobUtil.setJobLockProperty(entity, this.pf, this.pf.getAsyncExecutor());
                    if (JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState())) {
                        entity.setState(JobStateEnum.PREEXECUTING.getNumber());
                    }
                    // Row values are collected in this order for the single batch update after the
                    // loop: lock expiration, owner, retries, state, id.
                    params.add(new Object[] {entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId()});
                    // The sub-app number is copied from the handler configuration onto the entity;
                    // a configuration that parses to null leaves it unset.
                    JSONObject jsonObject =JSON.parseObject(entity.getJobHandlerConfiguration());;
                    if (jsonObject != null) {
                        String appNumForSubApp = jsonObject.getString(EventConstants.EVENT_PARAMS_APPNUMFORSUBAPP);
                        logger.debug(String.format("findExpiredJobs--Id[%s]--AppId--[%s]", entity.getId(), appNumForSubApp));
                        entity.setAppNumForSubApp(appNumForSubApp);
                    }
                    result.add(entity);
                } catch (Exception e) {
                    logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]", entity.getId(), WfUtils.getExceptionStacktrace(e)));
                }
            }
        }
        // Skips the database call when no job was re-armed.
        if (!params.isEmpty()) {
            jobDao.update(dbKey, params);
        }
        return result;
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.updateState(this.dbRouteKey, wfJob);
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        EvtJobDAO dao = (EvtJobDAO) TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
        dao.updateErrorMsg(this.dbRouteKey, jobId, error);
    }

    /**
     * Returns an empty list for any ids.
     */
    @Override
    public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
        return new ArrayList<>();
    }
}
