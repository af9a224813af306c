/*
 * Chooses the command that handles a failed job, based on the error-handling strategy resolved for
 * that job and its exception.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobImmediateReSendCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobRetryCmd;
import kd.bos.workflow.engine.impl.cmd.job.SendTerminateProcessJobCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * 默认失败任务工厂类
 */
public class DefaultFailedJobCommandFactory implements FailedJobCommandFactory {

	@Override
	public Command<Object> getCommand(ExecuteJob job, Throwable exception) {
		// The strategy can be null. In that case control falls through to the default retry
		// command, which then receives a null strategy.
		ErrorHandlerStrategy strategy = ExceptionUtil.getErrorHandleStrategy(job, exception);
		if (strategy != null) {
			String retryType = strategy.getRetryType();

			// IMMEDIATELY resends the job at once and TERMINATE sends a process-termination job.
			// Any other retry type, including null, gets the ordinary retry command.
			if (RetryType.IMMEDIATELY.getCode().equals(retryType)) { // 立即回发
				return new JobImmediateReSendCmd(job, exception, strategy);
			} else if (RetryType.TERMINATE.getCode().equals(retryType)) {
				return new SendTerminateProcessJobCmd(job, exception, strategy);
			}
		}
		return new JobRetryCmd(job, exception, strategy);
	}
}
