package kd.bos.workflow.task.job.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.job.TaskJobHelper;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * The task-job manager used when no "taskJobManager" extension is registered: it manages jobs as
 * the workflow job manager does; its due task schedule runs the due task jobs (wf_taskjobrecord)
 * through the task-job strategy, as the job handler has no route for them, and its timer task
 * schedule keeps the interface's default (nothing to run).
 */
public class DefaultTaskModelJobManager extends DefaultJobManager {

	@Override
	public void executeDueTaskSchedule(RequestContext context, Map<String, Object> param) {
		JobHandleStrategy strategy = TaskJobHelper.getTaskJobStrategyProvider();
		// Set on every call so the strategy's lookups use this manager's configuration.
		strategy.setProcessEngineConfiguration(processEngineConfiguration);
		for (ExecuteJob job : strategy.findExpiredJobs(JobHandleStrategyFactory.getWFSource())) {
			// run() is called directly, so the due jobs run one after another on the calling
			// thread. The schedule returns only after the last one.
			new ExecuteAsyncRunnable(job, processEngineConfiguration).run();
		}
	}
}
