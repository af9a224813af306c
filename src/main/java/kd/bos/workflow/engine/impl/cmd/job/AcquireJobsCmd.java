/*
 * Gathers expired jobs from each job-source database route listed in the cache, then from the
 * workflow route, and appends every result to one list. Each route is searched under its own
 * distributed lock. The strategy chosen for that route runs the query. Because all searches share
 * the list, results come out in route order, with the workflow route's jobs last.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;

/**
 * 按数据库路由获取过期任务
 */
public class AcquireJobsCmd implements Command<List<JobEntity>> {
    protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);
    private final AsyncExecutor asyncExecutor;

    public AcquireJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        List<JobEntity> jobs = new ArrayList<>();
        // A null or empty key array means only the workflow route is searched.
        String[] dbKeys = WfCacheHelper.getJobSourceOfDBRouteKey();
        if (dbKeys != null && dbKeys.length > 0) {
            for (String dbKey : dbKeys) {
                // Keys "wf" and "wfs", in any case, are skipped inside the loop; the workflow
                // route is searched once after it.
                if ("wf".equalsIgnoreCase(dbKey) || "wfs".equalsIgnoreCase(dbKey)) {
                    continue;
                }
                searchExpiredJobs(commandContext, dbKey, jobs, "");
            }
        }
        // 最后查询工作流库中的任务
        searchExpiredJobs(commandContext, DBRoute.workflow.getRouteKey(), jobs, "");
        return jobs;
    }

    /** 加锁后查询指定库的过期任务 */
    private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<JobEntity> jobs, String jobType) {
        try (DLock lock = DLock.create(String.format(LockConstants.ACQUIREJOB, dbKey),
                String.format(ResManager.loadKDString("锁定JOB[%s]", "JobEntityManagerImpl_3", "bos-wf-engine",
                        new Object[0]), dbKey)).fastMode()) {
            // 60,000 ms is passed to tryLock. When it returns false the route adds nothing this
            // round, and try-with-resources still closes the lock.
            boolean lockNotNeededOrSuccess = lock.tryLock(1000 * 60L);
            if (!lockNotNeededOrSuccess) {
                return;
            }
            JobHandleStrategy strategy = JobHandleStrategyFactory
                    .getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey), jobType);
            // Configuration and source are set before findExpiredJobs because strategies take
            // their engine settings and route key from them.
            strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
            strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
            List<JobEntity> ret = (List<JobEntity>) strategy.findExpiredJobs(dbKey);
            if (ret == null || ret.size() == 0) {
                logger.debug(String.format("no job from db[%s]", dbKey));
                return;
            }
            // Jobs are only appended, so results from earlier routes are kept.
            jobs.addAll(ret);
            logger.debug(String.format("acquire job from db[%s],size:[%s]", dbKey, jobs == null ? 0 : jobs.size()));
        }
    }

}
