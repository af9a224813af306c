/*
 * Maps a job's source string and job type to the strategy that can read and update it. Sources use
 * the form "dbRoute_" plus a route key, or start with "MQ". Event, task-message and task-timer
 * jobs have their own rules, and all other jobs are routed by source. Strategies for workflow
 * sources come from shared singletons. Each other "dbRoute" source gets its own distributed
 * strategy, created on first use and cached in a static map.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.consumer.LocalEvtJobHandleStrategy;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class JobHandleStrategyFactory {

    public static final String DBROUTE = "dbRoute";
    public static final String MQ = "MQ";

    /**
     * Shared across threads and keyed by "BEC_" or "JOB_" plus the source, so event and non-event
     * strategies for the same source never collide.
     */
    private static Map<String, JobHandleStrategy> distruteStrategy = new ConcurrentHashMap<String, JobHandleStrategy>(4);

    public static String getWFSource() {
        return DBROUTE + '_' + DBRoute.workflow.getRouteKey();
    }

    public static boolean isFromWF(String source) {
        if (source == null) {
            return false;
        }
        // Only the exact sources dbRoute_wf, dbRoute_wfs and dbRoute_wftask count as workflow; for
        // example, "dbRoute_wf2" or null gives false.
        String DBKEY_WF = String.format("%s_wf", DBROUTE);
        String DBKEY_WFS = String.format("%s_wfs", DBROUTE);
        String DBKEY_WFTASK = String.format("%s_wftask", DBROUTE);
        if (!DBKEY_WF.equals(source) && !DBKEY_WFS.equals(source) && !DBKEY_WFTASK.equals(source)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isEventJob(ExecuteJob job) {
        // Requires job type "event" and a source that is either the bare log route key or its
        // "dbRoute_log" form.
        return job != null && "event".equals(job.getJobType())
            && (DBRoute.log.getRouteKey().equals(job.getSource())
                || "dbRoute_log".equals(job.getSource()));
    }

    public static String getDBRouteKey(String source) {
        // The offset 8 is the length of "dbRoute_". For example, "dbRoute_wf" yields "wf", and a
        // source without the prefix is returned unchanged.
        if (source != null && source.indexOf(DBROUTE + '_') > -1) {
            return source.substring(source.indexOf(DBROUTE + '_') + 8);
        } else {
            return source;
        }
    }

    public static String genenateSource(String dbRouteKey) {
        return DBROUTE + '_' + dbRouteKey;
    }

    public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
        if (source == null) {
            return null;
        }

        // Event jobs are checked before everything else. The three workflow spellings (bare key,
        // prefixed key, dbRoute_wfs) share the local singleton, and any other source gets a cached
        // distributed event strategy.
        if ("event".equals(jobType)) {
            if (!DBRoute.workflow.getRouteKey().equals(source)
                && !genenateSource(DBRoute.workflow.getRouteKey()).equals(source)
                && !"dbRoute_wfs".equals(source)) {
                // 非工作流数据源的事件任务，按数据源缓存分布式事件处理策略
                String key = String.format("BEC_%s", source);
                JobHandleStrategy ret = distruteStrategy.get(key);
                if (ret == null) {
                    ret = new DistributeEvtJobHandleStrategy();
                    ret.setSource(source);
                    distruteStrategy.put(key, ret);
                }
                return ret;
            } else {
                return (LocalEvtJobHandleStrategy)TypesContainer
                    .getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());
            }
        }

        // Task message and timer jobs are served only for workflow sources; for any other source
        // the caller receives null.
        if (JobEntityImpl.JOB_TYPE_TASK_MESSAGE.equals(jobType) || JobEntityImpl.JOB_TYPE_TASK_TIMER.equals(jobType)) {
            if (DBRoute.workflow.getRouteKey().equals(source)
                || genenateSource(DBRoute.workflow.getRouteKey()).equals(source)
                || "dbRoute_wfs".equals(source)) {
                return TaskJobHelper.getTaskJobStrategyProvider();
            } else {
                return null;
            }
        }
        if (isFromWF(source)) {
            return (JobHandleStrategy)TypesContainer
                .getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
        } else if (source.startsWith(DBROUTE)) {
            String key = String.format("JOB_%s", source);
            JobHandleStrategy ret = distruteStrategy.get(key);
            if (ret == null) {
                ret = new DistributeJobHandleStrategy();
                ret.setSource(source);
                distruteStrategy.put(key, ret);
            }
            return ret;
        } else if (source.startsWith(MQ)) {
            return (JobHandleStrategy)TypesContainer
                .getOrRegisterSingletonInstance(OtherSystemJobHandleStrategy.class.getName());
        } else {
            // Unknown sources yield null, so callers must check before use.
            return null;
        }
    }

    /**
     * Unlike getJobHandleStrategy, this ignores the source and always returns the store-local
     * implementation for the job type.
     */
    public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
        if ("event".equals(jobType)) {
            return (LocalEvtJobHandleStrategy)TypesContainer
                .getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());
        } else if (JobEntityImpl.JOB_TYPE_TASK_MESSAGE.equals(jobType) || JobEntityImpl.JOB_TYPE_TASK_TIMER.equals(jobType)) {
            return (ILocalJobHandleStrategy)TaskJobHelper.getTaskJobStrategyProvider();
        } else {
            return (LocalJobHandleStrategy)TypesContainer
                .getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
        }
    }

}
