/*
 * Moves a job to the dead-letter table through the superclass, then deletes the original job
 * unless told not to. For running-job types whose process instance still has a wf_execution row,
 * it also passes the dead-letter job to DeadLetterJobHandler.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DeadLetterJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 死信队列的逻辑操作
 */
public class DeadLetterJobLastHandleCmd extends MoveJobToDeadLetterJobCmd {
	private static Log logger = LogFactory.getLog(DeadLetterJobLastHandleCmd.class);
	/**
	 * 是否是分布式机制获取的数据，为true时不在此删除原任务
	 */
	private boolean distrute = false;
	public DeadLetterJobLastHandleCmd(Long jobId) {
		super(jobId);
	}

	public DeadLetterJobLastHandleCmd(Long jobId, Throwable e) {
		super(jobId,e);
	}
	
	public DeadLetterJobLastHandleCmd(JobEntity job, Throwable e, boolean distrute) {
		super(job, e);
		// Passing true leaves deletion of the source job to the caller, as the distributed
		// strategy does right after running this command.
		this.distrute = distrute;
	}

	@Override
	public DeadLetterJobEntity execute(CommandContext commandContext) {
		// The superclass runs first because its result is the entity handed to the handler and
		// returned.
		DeadLetterJobEntity dj = super.execute(commandContext);
		if(!distrute) {
			commandContext.getJobEntityManager().delete(job.getId());
		}
		if(job!=null) {
			String type = job.getJobHandlerType();
			if(RuntimeUtil.isRunningJob(type)  && WfUtils.isNotEmpty(job.getProcessInstanceId()) && QueryServiceHelper.exists("wf_execution", job.getProcessInstanceId())) {
				// Handler failures are only logged with the job id, so they do not undo the
				// dead-letter record or the deletion done in this command.
				try {
					DeadLetterJobHandler.handleDeadLetterJob(dj, commandContext);
				} catch (Exception e) {
					logger.error(String.format("%s error is %s", job.getId(), e.getMessage()));
				}
			}
		}
		return dj;
	}
}
