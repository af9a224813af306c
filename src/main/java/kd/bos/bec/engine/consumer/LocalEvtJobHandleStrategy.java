/*
 * Handles event jobs kept in the local workflow database, working through the engine's command
 * executor and entity managers instead of a DAO. findJob has two paths. With cache it runs a
 * GetSingleEntityCmd, joining the current command context if one exists. Without cache it loads
 * the evt_job record directly and wraps it as an entity. Expired-job lookup, deletion, local
 * insertion and dead-letter checks all delegate to the engine configuration, so
 * setProcessEngineConfiguration must be called before them.
 */
package kd.bos.bec.engine.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class LocalEvtJobHandleStrategy implements ILocalJobHandleStrategy {
    protected Log logger = LogFactory.getLog(getClass());
    private ProcessEngineConfigurationImpl pf;

    public LocalEvtJobHandleStrategy() {}

    /**
     * Unlike the distributed strategy, after restoring the request context the job is loaded
     * through the cached command path.
     */
    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject != null) {
            String configuration = (String) jsonObject.get("jobHandlerConfiguration");
            if (WfUtils.isNotEmpty(configuration)) {
                WfUtils.restoreRequestContext(configuration);
            }
            Long id = (Long) jsonObject.get("id");
            return findJob(id, true);
        }
        return null;
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source) {
        logger.debug("enter setSource");
    }

    /**
     * Finishing a job needs no cleanup here; the call is only logged and the job is not deleted.
     */
    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        logger.debug("enter notifyJobFinished");
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        if (cache) {
            CommandContext ctx = Context.getCommandContext();
            // Outside a command context, a new command runs through the executor. Inside one, the
            // command executes on the current context so it joins the caller's command.
            if (ctx == null) {
                return (EvtJobEntity) this.pf.getCommandExecutor().execute(new GetSingleEntityCmd(id, "evt_job"));
            }

            return (EvtJobEntity) new GetSingleEntityCmd(id, "evt_job").execute(ctx);
        } else {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "evt_job");
                return this.pf.getEvtJobEntityManager().create(obj);
            } catch (Exception e) {
                logger.warn(String.format("find no job, %1$s--%2$s", id, WfUtils.getExceptionStacktrace(e)));
            }
        }
        return null;
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {

        return this.pf.getCommandExecutor().execute(new Command<List<EvtJobEntity>>() {
            @Override
            public List<EvtJobEntity> execute(CommandContext commandContext) {
                // null is passed to findEvtJobsToExecute, and the dbKey parameter is not used.
                return pf.getEvtJobEntityManager().findEvtJobsToExecute(null);
            }
        });
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        if (cache) {
            pf.getCommandExecutor().execute(new SaveEntityCmd(wfJob));
        } else {
            // The non-cached save runs in a new transaction. A failure marks it for rollback and
            // is logged, not thrown, so callers get no exception.
            TXHandle handle = TX.beginNew();
            try {
                SaveServiceHelper.save(new DynamicObject[] {wfJob.getDynamicObject()});
            } catch (Exception e) {
                handle.markRollback();
                logger.warn(WfUtils.getExceptionStacktrace(e));
            } finally {
                handle.end();
            }
        }
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        try {
            // Loads without cache and saves in a new transaction; a missing job is ignored and any
            // error is only logged.
            EvtJobEntity jobEntity = this.findJob(jobId, false);
            if (jobEntity != null) {
                jobEntity.setExceptionMessage(error);
                updateJobState(jobEntity, false);
            }
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public void deleteJob(ExecuteJob wfJob) {
        this.pf.getCommandExecutor().execute(new DeleteEntityCmd(wfJob.getId(), "evt_job"));
    }

    @Override
    public void insertJobToLocal(ExecuteJob job) {
        this.pf.getExecuteJobManager().saveOrUpdate(job);
    }

    /**
     * A route key counts as local only when it equals the workflow database route key.
     */
    @Override
    public boolean isLocalJob(String routeKey) {
        return DBRoute.workflow.getRouteKey().equals(routeKey);
    }

    @Override
    public boolean exsitDeadLetterJob(Long id) {
        return this.pf.getEvtDeadLetterJobEntityManager().exist(id);
    }

    @Override
    public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
        return new ArrayList<>();
    }
}
