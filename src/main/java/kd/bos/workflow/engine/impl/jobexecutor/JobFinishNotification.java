/*
 * After the command context has closed, looks up the handle strategy for the finished job's source
 * and job type and tells it the job is done. The other close callbacks only log.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 通知任务完成的监听器
 */
public class JobFinishNotification implements CommandContextCloseListener {

	/**
	 * Used only to pick the strategy in closed() and then passed to it.
	 */
	private ExecuteJob jobEntity;
	private Log log = LogFactory.getLog(this.getClass());

	public JobFinishNotification(ExecuteJob jobEntity) {
		this.jobEntity = jobEntity;
	}

	@Override
	public void closing(CommandContext commandContext) {
		log.debug("closing...");
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug("afterSessionsFlush...");
	}

	@Override
	public void closed(CommandContext commandContext) {
		JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(jobEntity.getSource(),
				jobEntity.getJobType());
		// If no strategy exists for that source and type, nothing is notified and no error is
		// raised.
		if (strategy != null) {
			strategy.notifyJobFinished(jobEntity);
		}
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug("closeFailure...");
	}

}
