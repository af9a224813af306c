/*
 * Loads the event center's timer jobs that are due by the engine clock's current time and are
 * locked to this node's lock tag, and returns them as entities. The query reads the timer job
 * entity manager's select fields from evt_timerjob. Each row is wrapped as an entity and has its
 * exception message cleared before it is returned.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtTimerJobsCmd implements Command<List<EvtTimerJobEntity>> {

    public static final Log logger = LogFactory.getLog(AcquireEvtTimerJobsCmd.class);
    private final AsyncExecutor asyncExecutor;

    public AcquireEvtTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtTimerJobEntity> execute(CommandContext commandContext) {
        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();
        timerJobs.addAll(loadEvtTimerJobs(commandContext));
        return timerJobs;
    }

    public List<EvtTimerJobEntity> loadEvtTimerJobs(CommandContext commandContext) {
        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();
        // The due cutoff comes from the engine configuration's clock rather than the system time,
        // so it follows whatever time that clock reports.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        logger.debug(String.format("AcquireEvtTimerJobsCmd当前时间%s", now));
        QFilter filter = new QFilter("duedate", "<=", now);
        String lockTag = WfConfigurationUtil.getLockTag();
        // With a lock tag, only timers owned by that tag match; without one, only timers whose
        // lockOwnerId is a single space match.
        if (WfUtils.isNotEmpty(lockTag)) {
            filter.and("lockOwnerId", "=", lockTag);
        } else {
            filter.and("lockOwnerId", "=", " ");
        }
        logger.debug(String.format("查询参数%s,%s,%s,%s", now, lockTag, BecSystemParamterUtils.getQuerytimerJobCount(), asyncExecutor.toString()));
        String selectFields = commandContext.getEvtTimerJobEntityManager().getSelectFields();
        // Oldest due timers come first, capped at the configured query count, so a large backlog
        // is taken in bounded batches across runs.
        DynamicObjectCollection tmp = QueryServiceHelper.query("evt_timerjob", selectFields, new QFilter[]{filter}, "duedate asc", BecSystemParamterUtils.getQuerytimerJobCount());
        StringBuilder sb = new StringBuilder();
        if (tmp != null && !tmp.isEmpty()) {
            // Every loaded entity has its exception message blanked. Its id is added to a
            // comma-separated string for the debug log, so ids 7 and 9 log as "7,9,"; when nothing
            // matches, an empty list is returned.
            for (DynamicObject d : tmp) {
                EvtTimerJobEntity t = new EvtTimerJobEntityImpl(d);
                t.setExceptionMessage("");
                timerJobs.add(t);
                sb.append(t.getId()).append(',');
            }
        }
        logger.debug(String.format("查询出job%s", sb));
        return timerJobs;
    }

}
