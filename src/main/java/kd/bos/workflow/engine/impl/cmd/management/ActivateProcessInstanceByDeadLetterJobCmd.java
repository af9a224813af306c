/*
 * Activation that starts from a single dead-letter job: the id is a job id, and the job's process
 * instance becomes the target.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;

public class ActivateProcessInstanceByDeadLetterJobCmd extends AbstractActivateProcessInstanceCmd{

	public ActivateProcessInstanceByDeadLetterJobCmd(Long id,boolean cascade) {
		super(id,cascade);
	}

	@Override
	protected void initRequiredParams(CommandContext commandContext) {
		List<DeadLetterJobEntity> deadLetterJobs = new ArrayList<>();
		DeadLetterJobEntity deadLetterJob = commandContext.getDeadLetterJobEntityManager().findById(id);
		// If the job is not found, both fields stay null and execute does nothing.
		if(deadLetterJob!=null) {
			setProcessInstanceId(deadLetterJob.getProcessInstanceId());
			deadLetterJobs.add(deadLetterJob);
			setDeadLetterJobs(deadLetterJobs);
		}
	}
}
