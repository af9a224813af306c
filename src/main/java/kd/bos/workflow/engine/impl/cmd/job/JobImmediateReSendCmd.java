/*
 * Error handler that resends a failed regular job right away instead of scheduling a delayed
 * retry. Each attempt decrements the retry count. At one or fewer retries left, the job goes to
 * dead letters. Non-JobEntity jobs are left untouched and null is returned.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class JobImmediateReSendCmd extends JobErrorHandleCmd {

    public JobImmediateReSendCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
        super(job, exception, strategy);
    }

    @Override
    protected AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        AbstractJobEntity newJobEntity = null;
        if (job instanceof JobEntity) {
            // With 3 retries the count drops to 2 and the job is resent; with 1 or 0 it goes to
            // dead letters.
            if (job.getRetries() <= 1) {// 最后一次后就不再重试
                newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
                updateJobStatus(commandContext, strategy);
            } else {
                // 立即重新发送
                job.setRetries(job.getRetries() - 1);
                // 来自工作流数据源的任务直接重发原任务
                if (JobHandleStrategyFactory.isFromWF(job.getSource())) {
                    commandContext.getJobManager().reSendExecutableJob((JobEntity)job);
                    return job;
                }
                // Other sources build a new job from this one, and the original's local record is
                // then marked errored.
                newJobEntity = commandContext.getJobManager().reSendExecutableJobByJob((JobEntity)job);
                updateJobStatus(commandContext, strategy);
            }
        }
        return newJobEntity;
    }

}
