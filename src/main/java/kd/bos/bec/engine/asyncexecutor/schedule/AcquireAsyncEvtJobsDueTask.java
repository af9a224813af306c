/*
 * Fetches event jobs that are due and hands them straight to the message queue. The work is
 * skipped when the process engines are not initialized. The default engine's async executor is
 * passed into an AcquireEvtJobsCmd, which runs through that engine's command executor. Any jobs it
 * returns go to EvtJobUtil.sendMqDirect in one batch.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cmd.job.AcquireEvtJobsCmd;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class AcquireAsyncEvtJobsDueTask extends AbstractTask {
    private static Log log = LogFactory.getLog(AcquireAsyncEvtJobsDueTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> task) throws KDException {
        log.info("{} starting to acquire evtcquireAsync jobs due");
        // The early return sits before the try block, so an uninitialized engine skips the
        // "stopped" log line in the finally block as well.
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();
            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<EvtJobEntity> acquiredJobs = commandExecutor.execute(new AcquireEvtJobsCmd(asyncExecutor));
            // A null or empty result means nothing is due this run, so no message is sent.
            if (acquiredJobs != null && !acquiredJobs.isEmpty()) {
                EvtJobUtil.sendMqDirect(acquiredJobs);
            }
        } finally {
            log.info("{} stopped async job due acquisition");
        }
    }

    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }
}
