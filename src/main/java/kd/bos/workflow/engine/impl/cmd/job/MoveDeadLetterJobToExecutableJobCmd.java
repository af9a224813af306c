/*
 * Restores a job from the dead-letter store as an executable job with the given retry count, then
 * reports the failure to devops monitoring. It needs a non-null id that matches an existing
 * dead-letter job, otherwise it throws before anything is moved.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.WFDevopsUtils;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.JobNotFoundException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 将死信箱作业迁移为可执行作业。
 * 
 */
public class MoveDeadLetterJobToExecutableJobCmd implements Command<JobEntity>, Serializable {

	private static final long serialVersionUID = 1L;

	protected static Log log = LogFactory.getLog(MoveDeadLetterJobToExecutableJobCmd.class);

	protected Long jobId;
	/**
	 * Retry count handed to the job manager for the newly executable job.
	 */
	protected int retries;

	public MoveDeadLetterJobToExecutableJobCmd(Long jobId, int retries) {
		this.jobId = jobId;
		this.retries = retries;
	}

	/**
	 * The devops report runs after the move and reads the dead-letter entity loaded at the start.
	 */
	@Override
	public JobEntity execute(CommandContext commandContext) {
		if (jobId == null) {
			throw new WFIllegalArgumentException("jobId and job is null");
		}
		DeadLetterJobEntity job = commandContext.getDeadLetterJobEntityManager().findById(jobId);
		if (job == null) {
			throw new JobNotFoundException(jobId);
		}
		log.debug(String.format("Moving deadletter job to executable job table %s", job.getId()));

		// 迁移死信箱job，同时生成活动job
		JobEntity jobEntity = commandContext.getJobManager().moveDeadLetterJobToExecutableJob(job, this.retries);
		// 收集执行失败的状态
		collectDevopsFailJob(job);

		return jobEntity;
	}

	/**
	 * Jobs created before the async-message start time are not counted. address-process-event jobs
	 * count as an "addressMessage" failure, and every other type counts as an "asyncMessage"
	 * failure tagged with the job's process type.
	 */
	private void collectDevopsFailJob(DeadLetterJobEntity jobEntity) {
		Date asyncMessageStartTime = WFDevopsUtils.getAsyncMessageStartTime();
		if (jobEntity.getCreateDate().before(asyncMessageStartTime)) {
			return;
		}
		if ("address-process-event".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
			IndicatorInfo indicatorInfo = new IndicatorInfo("addressMessage", "fail", -1);
			WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
		} else {
			IndicatorInfo indicatorInfo = new IndicatorInfo("asyncMessage", "fail", -1);
			indicatorInfo.addToSpecialProperty("processType", jobEntity.getProcessType());
			WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
		}

	}

	public Long getJobId() {
		return jobId;
	}
}
