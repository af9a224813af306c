/*
 * Moves a timer or regular job into the dead-letter store, recording the throwable when one is
 * given. The job either comes straight from a constructor or is looked up by id. If neither yields
 * a job, execute throws JobNotFoundException.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.JobNotFoundException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 作业迁移至死信箱
 */
public class MoveJobToDeadLetterJobCmd implements Command<DeadLetterJobEntity>, Serializable {
	private static final long serialVersionUID = 1L;

	protected static Log log = LogFactory.getLog(MoveJobToDeadLetterJobCmd.class);

	protected Long jobId;
	protected Throwable e;
	/**
	 * Set directly by the JobEntity constructor, or filled in by the id lookup in execute.
	 */
	protected AbstractJobEntity job;

	/**
	 * 异常未知，仅迁移至死信箱
	 */
	public MoveJobToDeadLetterJobCmd(Long jobId) {
		this.jobId = jobId;
	}

	public MoveJobToDeadLetterJobCmd(Long jobId, Throwable e) {
		this.e = e;
		this.jobId = jobId;
	}

	public MoveJobToDeadLetterJobCmd(JobEntity job, Throwable e) {
		this.e = e;
		this.job = job;
	}

	/**
	 * The timer store is searched before the regular job store. With the JobEntity constructor
	 * jobId stays null, so a null job reaches the exception with a null id.
	 */
	@Override
	public DeadLetterJobEntity execute(CommandContext commandContext) {
		if (this.job == null && WfUtils.isNotEmpty(this.jobId)) {
			// 先查定时作业，找不到再查普通作业
			AbstractJobEntity job = commandContext.getTimerJobEntityManager().findById(jobId);
			if (job == null) {
				job = commandContext.getJobEntityManager().findById(jobId);
			}
			this.job = job;
		}
		// 没有作业时立即抛出
		if (this.job == null) {
			throw new JobNotFoundException(jobId);
		}

		log.debug(String.format("Moving job to deadletter job table %s", this.job.getId()));

		DeadLetterJobEntity deadLetterJob =
				commandContext.getJobManager().moveJobToDeadLetterJob(this.job, e);

		return deadLetterJob;

	}

	public Long getJobId() {
		return jobId;
	}

}
