/*
 * Gathers expired event jobs from each database that holds event tables, querying a physical
 * database only once. Databases are told apart by sharing id, resolved per route key from a cache
 * or, on a miss, from an opened connection. The workflow route is queried last in every call, and
 * any event route that shares its sharing id, or shares one already queried, is skipped. Each
 * query goes through a job handle strategy chosen by the route's source and the "event" job type,
 * and all results are appended to one list.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtJobsCmd implements Command<List<EvtJobEntity>> {

    protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);
    private final AsyncExecutor asyncExecutor;

    public AcquireEvtJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtJobEntity> execute(CommandContext commandContext) {
        //获取所有的Route，事件相关的表，和工作流部分表是共享的，只获取共享表所在库的过期Job
        Set<String> sharingIdSet = new HashSet<>();
        //把主库的SharedId添加进去
        String wfSharingId = getSharingId(DBRoute.workflow.getRouteKey());
        // Seeding the set with the workflow route's sharing id makes event routes on that same
        // database fail the add below.
        if (WfUtils.isNotEmpty(wfSharingId)) {
            logger.debug(String.format("获取工作流的SharingId-%s", wfSharingId));
            sharingIdSet.add(wfSharingId);
        }

        List<EvtJobEntity> jobs = new ArrayList<>();
        String[] evtDBKeys = WfCacheHelper.getEventJobSourceOfDBRouteKey();
        if (evtDBKeys != null) {
            logger.debug(WfUtils.listToString(Arrays.asList(evtDBKeys), ","));
        }
        if (evtDBKeys != null && evtDBKeys.length > 0) {
            for (String dbKey : evtDBKeys) {
                if ("wf".equalsIgnoreCase(dbKey) || "wfs".equalsIgnoreCase(dbKey)) { //主库路由在最后统一查询
                    continue;
                }
                String sharingId = getSharingId(dbKey);
                // Set.add returns false for an id seen before, so two routes on one database cause
                // one query; a route whose sharing id cannot be resolved is never queried.
                if (WfUtils.isNotEmpty(sharingId) && sharingIdSet.add(sharingId)) {
                    searchExpiredJobs(commandContext, dbKey, jobs, "event");
                }
            }
        }
        searchExpiredJobs(commandContext, DBRoute.workflow.getRouteKey(), jobs, "event");
        return jobs;
    }

    /**
     * 根据库Route获取该库的sharingId
     *
     * @param dbKey 库Route
     * @return sharingId
     */
    private String getSharingId(String dbKey) {
        if (WfUtils.isEmpty(dbKey)) {
            return null;
        }
        String sharingId = EvtCacheHelper.getSharingIdOfDbRouteKey(dbKey);
        if (WfUtils.isNotEmpty(sharingId)) {
            logger.debug(String.format("缓存获取的SharingId-%s", sharingId));
            return sharingId;
        }
        // On a cache miss this opens a connection, reads the sharing id from its database
        // configuration and caches it. Any failure is logged as a warning and yields null, so the
        // caller skips that route.
        try (DelegateConnection con = (DelegateConnection) TX.__getConnection(dbKey, true)) {
            if (con != null) {
                sharingId = con.getDBConfig().getSharingId();
                logger.debug(String.format("获取的SharingId-%s", sharingId));
                EvtCacheHelper.putSharingIdOfDbRouteKey(dbKey, sharingId);
                return sharingId;
            }
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * The strategy is picked by the source derived from the route key and the job type, then given
     * the engine configuration and that source before querying; a null or empty result adds
     * nothing to the list.
     */
    private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<EvtJobEntity> jobs, String jobType) {
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey), jobType);
        strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
        strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
        List<EvtJobEntity> ret = (List<EvtJobEntity>) strategy.findExpiredJobs(dbKey);
        if (ret == null || ret.isEmpty()) {
            return;
        }
        jobs.addAll(ret);
    }

}
