/*
 * Scheduled task that does nothing until the process engine is initialized, then runs two stages.
 * First it acquires due async jobs through the default engine's command executor and, if any come
 * back, sends them to the message queue inside a second command. Then it runs the task-job
 * provider's due schedule. The first stage has no catch, so an exception from acquiring or sending
 * ends the call and skips the second stage.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.TaskJobHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * @description The duty to be performed when enabling timed tasks
 *
 */
public class AcquireAsyncJobsDueTask extends AbstractTask {

    private static Log log = LogFactory.getLog(AcquireAsyncJobsDueTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        log.debug("{} starting to acquire async jobs due");

        // When the engine is not initialized, you should not perform the following actions
        if (!ProcessEngines.isInitialized()) {
            return;
        }
         
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();
            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<JobEntity> acquiredJobs = commandExecutor.execute(new AcquireJobsCmd(asyncExecutor));

            // A null or empty result skips the send, so no empty command is run.
            if (acquiredJobs != null && acquiredJobs.size() > 0) {
            	// The send runs inside its own command so that it has a command context, separate
            	// from the one used to acquire the jobs.
            	asyncExecutor.getProcessEngineConfiguration().getCommandExecutor().execute(new Command<Void>() {

					@Override
					public Void execute(CommandContext commandContext) {
						JobUtil.sendJobToMQ(acquiredJobs);
						return null;
					}
            		
            	});
            }
        } finally {        	
        	log.debug("{} stopped async job due acquisition");
        }
        
        try{
			// The provider's schedule runs when there is no parameter map, when the key is absent,
			// or when its value is empty. Any non-empty string turns this stage off.
			if(param == null || param.get("executeNewTaskJobSchedule")==null || WfUtils.isEmpty((String)param.get("executeNewTaskJobSchedule"))) {
        	TaskJobHelper.getTaskJobManagerProvider().executeDueTaskSchedule(context,param);
			}
		} finally {
			log.debug("{} stopped async Taskjob due acquisition");
		}
    }

    /**
     * Resolved again on each call from the default engine's configuration, so no executor is
     * cached in this task.
     */
    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        AsyncExecutor asyncExecutor = configuration.getAsyncExecutor();

        return asyncExecutor;
    }

    
}
