/*
 * Collects event timer jobs that have come due and turns them into executable jobs, then records
 * monitoring data. AcquireEvtTimerJobsCmd runs through the async executor's command executor. A
 * non-empty result is moved under a distributed lock by the engine's EvtJobManager, and the number
 * of moved jobs is reported as a devops indicator. EvtDevopsTaskCmd then runs on every pass that
 * reaches it, whether or not any timer jobs were due.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cmd.job.AcquireEvtTimerJobsCmd;
import kd.bos.bec.engine.cmd.job.EvtDevopsTaskCmd;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.WFDevopsUtils;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;

public class AcquireEvtTimerJobsTask extends AbstractStatisticsTask {
    private static Log logger = LogFactory.getLog(AcquireEvtTimerJobsTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        logger.info("{} starting to evtacquireTimer async jobs due");
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();
            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<EvtTimerJobEntity> acquiredEvtJobs = new ArrayList<>();
            // The command result is copied into a local list, and this same list is passed on to
            // the move step.
            acquiredEvtJobs.addAll(commandExecutor.execute(new AcquireEvtTimerJobsCmd(asyncExecutor)));
            // 有到期的定时器job时，移到可执行job并发送到mq
            if (!acquiredEvtJobs.isEmpty()) {
                moveToJobAndSendToMq(commandExecutor, acquiredEvtJobs);
            }
            // 设置devops监控数据
            commandExecutor.execute(new EvtDevopsTaskCmd(param));
        } finally {
            logger.info("{} stopped async job due acquisition");
        }
    }

    private void moveToJobAndSendToMq(CommandExecutor commandExecutor, final List<EvtTimerJobEntity> acquiredJobs) {
        // The lock key comes from LockConstants, so any node that uses the same key is excluded
        // while this move runs. Try-with-resources releases the lock when the block exits.
        try (DLock lock = DLock.create(LockConstants.MOVETIMERJOBSTOEXECUTE, "move timerJobs to executableJob").fastMode()) {
            boolean canLock = lock.tryLock(60 * 1000);
            // 获取不到锁则本次不执行
            if (canLock) {
                // The move runs inside an anonymous Command, so EvtJobManager does its work within
                // a command context from the executor.
                commandExecutor.execute(new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        EvtJobManager jobManager = getEvtJobManager();
                        if (acquiredJobs != null && acquiredJobs.size() > 0) {
                            jobManager.moveEvtTimerJobToExecutableJobs(acquiredJobs);
                            // 采集wf-devops指标：移交待执行的定时任务实例数
                            collectRecoverTimerJob(acquiredJobs);
                        }
                        return null;
                    }
                });
            }
        }
    }

    private void collectRecoverTimerJob(final List<EvtTimerJobEntity> acquiredJobs) {
        // 统计异步消息起始时间之后创建的定时作业实例数，以负数上报
        Date asyncMessageStartTime = WFDevopsUtils.getAsyncMessageStartTime();
        // Only jobs created after the async-message start time are counted. With five moved jobs,
        // three of them newer than that time, the "timing" indicator of "becAsyncMessage" receives
        // -3.
        long count = acquiredJobs.stream().filter(job -> job.getCreateDate().after(asyncMessageStartTime)).count();
        WorkflowDevopsService.create()
            .exceutionDataCollection(new IndicatorInfo("becAsyncMessage", "timing", (int)-count));
    }

    /**
     * Reads the default engine's configuration on every call instead of caching it, so it always
     * reflects the engine that is current.
     */
    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration =
            ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }

    /**
     * The configuration is typed as ProcessEngineConfigurationImpl here because the event job
     * manager is read from it.
     */
    public EvtJobManager getEvtJobManager() {
        ProcessEngineConfigurationImpl configuration =
            ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getEvtJobManager();
    }
}
