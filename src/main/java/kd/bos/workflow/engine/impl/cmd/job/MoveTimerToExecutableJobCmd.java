/*
 * Turns a timer job into an executable job and hands it to async scheduling in the same command. A
 * null id or an unknown timer job throws before any change is made.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.JobNotFoundException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 将定时作业迁移为可执行作业，并进行异步调度。
 * 
 */
public class MoveTimerToExecutableJobCmd implements Command<JobEntity>, Serializable {

	private static final long serialVersionUID = 1L;

	protected static Log log = LogFactory.getLog(MoveTimerToExecutableJobCmd.class);

	protected Long jobId;

	public MoveTimerToExecutableJobCmd(Long jobId) {
		this.jobId = jobId;
	}

	@Override
	public JobEntity execute(CommandContext commandContext) {
		if (jobId == null) {
			throw new WFIllegalArgumentException("jobId and job is null");
		}
		
		TimerJobEntity timerJob = commandContext.getTimerJobEntityManager().findById(jobId);
		if (timerJob == null) {
			throw new JobNotFoundException(jobId);
		}
		log.debug(String.format("Executing timer job %s", timerJob.getId()));
		 //迁移定时作业，同时生成活动job
		 JobEntity entity =  commandContext.getJobManager().moveTimerJobToExecutableJob(timerJob);
		 //生成了活动job后，进行异步调度
		if (entity != null) {
			List<JobEntity> jobs = new ArrayList<>();
			jobs.add(entity);
			commandContext.getJobManager().batchScheduleAsyncJob(jobs);
		}
		return entity;
	}

	public Long getJobId() {
		return jobId;
	}

}
