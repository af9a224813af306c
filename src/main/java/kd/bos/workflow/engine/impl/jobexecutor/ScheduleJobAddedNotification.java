/*
 * Pushes newly scheduled jobs to the message queue once the command context that created them has
 * closed. An optional callback is asked while the context is closing. If it reports the jobs
 * invalid, they are deleted through that context's job entity manager. The send itself runs as a
 * separate command.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;

/**
 * 定时任务增加后，需要即时在命令上下文关闭的时候推入MQ
 */
public class ScheduleJobAddedNotification implements CommandContextCloseListener {
	
	private List<JobEntity> jobs = new ArrayList<JobEntity>();
	private IJobScheduleCallback closedCallback;
	private Log log = LogFactory.getLog(this.getClass());

	public ScheduleJobAddedNotification(JobEntity job, IJobScheduleCallback closeCallback) {
		this(job);
		closedCallback = closeCallback;
	}

	public ScheduleJobAddedNotification(JobEntity job) {
		jobs.add(job);
	}

	public ScheduleJobAddedNotification(List<JobEntity> jobs) {
		this.jobs.addAll(jobs);
	}

	@Override
	public void closed(CommandContext commandContext) {
		CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
		CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
		// REQUIRES_NEW gives the send its own transaction, because the creating context has
		// already closed when this runs.
		commandExecutor.execute(commandConfig, new Command<Void>() {
			@Override
			public Void execute(CommandContext commandContext) {
				JobUtil.sendJobToMQ(jobs);
				return null;
			}
		});
	}

	@Override
	public void closing(CommandContext commandContext) {
		// Without a callback the jobs are kept. Deletion happens here, still inside the creating
		// context, and the list itself is not cleared, so closed() later receives the same jobs.
		if (closedCallback != null && !closedCallback.isValidate()) {
			JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
			for (JobEntity job : jobs) {
				jobEntityManager.delete(job);
			}
		}
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug("afterSessionsFlush...");
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug("closeFailure...");
	}
}
