/*
 * Moves event jobs to dead letter jobs by subscription when the scheduler fires. Once the process
 * engines are initialized, it runs MoveEvtJobToDeadLetterJobBySubscriptionCmd through the default
 * engine's command executor. Start and stop are logged around the command.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobBySubscriptionCmd;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class AcquireEvtSuspendJobsTask extends AbstractStatisticsTask {

    private static Log logger = LogFactory.getLog(AcquireEvtSuspendJobsTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        logger.info("{} starting to suspendasyncjobs due");
        if (!ProcessEngines.isInitialized()) {
            return;
        }
        try {
            ProcessEngineConfigurationImpl configuration =
                ProcessEngines.getDefaultProcessEngine()
                    .getProcessEngineConfiguration();
            CommandExecutor commandExecutor = configuration.getCommandExecutor();
            // The scheduler's task parameter map goes to the command unchanged, so it decides
            // which subscriptions are affected.
            commandExecutor.execute(new MoveEvtJobToDeadLetterJobBySubscriptionCmd(param));
        } finally {
            logger.info("{} stopped async job due suspendasyncjobs");
        }
    }

}
