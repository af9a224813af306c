/*
 * Holds static helpers used when a failed job moves to the dead-letter queue. One helper suspends
 * the job's process instance. The other records an error-suspension duration entry that carries
 * the job's exception message and error type. Both do nothing for a null job or for a job without
 * a process instance id.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.runtime.Job;

/**
 * @Description 失败任务到死信队列任务类型<br>
 */
public class DeadLetterJobHandler {

	/**
	 * A private constructor, because the class only offers static methods.
	 */
	private DeadLetterJobHandler() {
	}

	public static void handleDeadLetterJob(Job job, CommandContext commandContext) {
		if (job != null) {
			if (WfUtils.isNotEmpty(job.getProcessInstanceId())) {
				// The instance is put into the SUSPENDED management state, so its flow stops until
				// it is resumed.
				commandContext.getExecutionEntityManager().setProcessInstanceState(job.getProcessInstanceId(),
						ManagementConstants.SUSPENDED);
			}
		}
	}

	public static void recordDurationDetail(CommandContext commandContext, DeadLetterJobEntity deadLetterJob) {
		if (deadLetterJob != null) {
			Long processInstanceId = deadLetterJob.getProcessInstanceId();
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// The job's exception message becomes the suspend reason and is stored under the
				// ERRORSUSPEND type code.
				ILocaleString suspendReason = new LocaleString(deadLetterJob.getExceptionMessage());
				commandContext.getDurationDetailEntityManager().insertDurationDetail(processInstanceId, suspendReason,
						SuspendType.ERRORSUSPEND.getCode(), deadLetterJob.getErrorType());
			}
		}
	}

}
