/*
 * Error handler for a failed job: if the job's process instance exists and has not ended, it
 * schedules an async job that terminates that process, carrying the error code and the exception
 * stack trace. In every case it finishes with updateJobStatus and returns null.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

public class SendTerminateProcessJobCmd extends JobErrorHandleCmd {

    public SendTerminateProcessJobCmd(ExecuteJob job, Throwable exception,
        ErrorHandlerStrategy strategy) {
        super(job, exception, strategy);
    }

    @Override
    protected AbstractJobEntity innerExecute(CommandContext commandContext,
        ILocalJobHandleStrategy strategy) {
        try {
            // 发起异步任务，把流程中止掉
            Long procInstId = job.getProcessInstanceId();
            String exceptionMsg = WfUtils.getExceptionStacktrace(exception);
            log.info(String.format(
                "Terminate the process when an exception occurs. EntityNumber: %s, BusinessKey: %s. %s",
                job.getEntityNumber(), job.getBusinessKey(), exceptionMsg));
            // Only endTime is loaded, which is all that is needed to tell whether the process is
            // still running.
            HistoricProcessInstanceEntity procInst = commandContext
                .getHistoricProcessInstanceEntityManager().findById(procInstId, "endTime");
            // Nothing is scheduled for a missing or already ended process instance; this is only
            // logged at debug level.
            if (procInst != null && procInst.getEndTime() == null) {
                // Only a JobEntity can be turned into a terminate-process job; any other job type
                // is logged at debug level and skipped.
                if (job instanceof JobEntity) {
                    // The error code stays an empty string unless the exception is a
                    // WFEngineException with a non-null code.
                    String errorCode = "";
                    if (exception instanceof WFEngineException
                        && ((WFEngineException)exception).getErrorCode() != null) {
                        errorCode = ((WFEngineException)exception).getErrorCode().toString();
                    }
                    JobEntity terminateProcessJob = commandContext.getJobManager()
                        .createAsyncTerminateProcessJob(((JobEntity)job), 
                            errorCode, exceptionMsg);
                    commandContext.getJobManager().scheduleAsyncJob(terminateProcessJob);
                } else {
                    log.debug(String.format("Unexpected type %s.", job.getClass()));
                }
            } else {
                log.debug(String.format("The process instance %s does not exist or has already ended.", procInstId));
            }
        } finally {
            // In the finally block, so the job status is updated even if loading the instance or
            // scheduling the terminate job throws.
            updateJobStatus(commandContext, strategy);
        }

        return null;
    }

}
