/*
 * Handles a job whose execution threw an exception. execute() first loads the job if none is held.
 * If the job's workflow execution row is gone, it either annotates an already completed job or
 * moves the job to the dead-letter table. Otherwise it makes sure the job is stored, registers a
 * finish notification and delegates to the subclass's innerExecute. Subclasses call
 * updateJobStatus to mark the locally stored record as errored. That call also fills the cached
 * exception text, which execute() then copies onto whatever entity innerExecute returned.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;

public abstract class JobErrorHandleCmd implements Command<Object> {
    protected Log log = LogFactory.getLog(this.getClass().getName());
    protected Long jobId;
    protected ExecuteJob job;
    protected Throwable exception;
    /**
     * Optional retry settings supplied by the caller; JobRetryCmd reads its interval and calendar
     * unit, and a null value means defaults are used.
     */
    protected ErrorHandlerStrategy errorStrategy;
    /**
     * Filled lazily by getExceptionMsg and then reused, so the stack trace is formatted at most
     * once per command.
     */
    private String exceptionMsg = null;

    public JobErrorHandleCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
        this.job = job;
        this.exception = exception;
        this.jobId = job.getId();
        this.errorStrategy = strategy;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // A missing job object is reloaded by jobId; if the row no longer exists there is nothing
        // to handle and the command returns null.
        if (job == null) {
            job = commandContext.getJobEntityManager().findById(jobId);

            if (job == null) {
                return null;
            }
        }

        AbstractJobEntity newJobEntity = null;

        // Only regular job entities that carry an execution id are checked against the
        // wf_execution table; other job kinds skip straight to the strategy path.
        if (job instanceof JobEntity && WfUtils.isNotEmpty(job.getExecutionId())) {
            boolean notExists = !QueryServiceHelper.exists("wf_execution", job.getExecutionId());
            if (notExists) {
                // The state column is re-read from wf_job rather than taken from the in-memory
                // job, so a completion stored by another party is seen.
                JobEntity t = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job", "state"));
                // A completed job whose execution is gone needs no error handling; only its
                // exception message is prefixed with a warning, and nothing new is returned.
                if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(t.getState())) {
                    String expMsg = String.format(ResManager.loadKDString("“%s”，job对应的执行实例已删除，并且当前job已执行完成。",
                                                                          "JobRetryCmd_1", "bos-wf-engine",
                                                                          new Object[0]), job.getExceptionMessage());
                    job.setExceptionMessage(expMsg);
                    log.warn(expMsg);
                    return null;
                }
                String msg = String
                                     .format(ResManager.loadKDString("执行实例“%1$s”已删除，消息“%2$s”，将其移动到异常表中。",
                                                                     "JobRetryCmd_2", "bos-wf-engine", new Object[0]),
                                             job.getExecutionId(), job.getId());
                log.warn(msg);
                job.setExceptionMessage(msg);
                // The dead-letter copy is created before the live row is deleted, so the job is
                // never absent from both tables.
                newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
                commandContext.getExecuteJobManager().delete(job);
                return newJobEntity;
            }
        }
        // The local strategy is chosen by job type alone; the same instance is handed to
        // innerExecute so that updateJobStatus searches the same store.
        ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
        ExecuteJob localJob = strategy.findJob(job.getId(), true);
        // When the local store has no record of the job, it is persisted first, so the later
        // status update can find a row to lock and modify.
        if (localJob == null) {
            commandContext.getExecuteJobManager().saveOrUpdate(job);
        }
        // job执行完成后执行closeListener
        commandContext.addCloseListener(new JobFinishNotification(job));
        newJobEntity = innerExecute(commandContext, strategy);
        // This relies on innerExecute having called getExceptionMsg, directly or through
        // updateJobStatus; otherwise the field is still null and null is written. Dead-letter
        // entities take the text as their stack message, and all other entities take it as their
        // exception message.
        if (newJobEntity != null) {
            if (newJobEntity instanceof DeadLetterJobEntity) {
                ((DeadLetterJobEntity)newJobEntity).setExceptionStackMessage(exceptionMsg);
            } else {
                newJobEntity.setExceptionMessage(exceptionMsg);
            }
        }
        return newJobEntity;
    }

    /**
     * Subclasses decide retry, resend or dead-letter handling and return the newly created job
     * entity, or null when none was made.
     */
    protected abstract AbstractJobEntity innerExecute(CommandContext commandContext,
        ILocalJobHandleStrategy strategy);

    /**
     * Only a WFEngineException with a cause is unwrapped, and only by one level, so the stored
     * trace shows the underlying error rather than the wrapper.
     */
    public String getExceptionMsg() {
        if (exceptionMsg == null && exception != null) {
            Throwable readlExcpetion = exception;
            if (exception instanceof WFEngineException && exception.getCause() != null) {
                readlExcpetion = exception.getCause();
            }
            exceptionMsg = WfUtils.getExceptionStacktrace(readlExcpetion);
            String gzl = ResManager.loadKDString("工作流", "JobRetryCmd_3", "bos-wf-engine", new Object[0]);
            // For event jobs, a leading localized prefix (resource JobRetryCmd_3) is cut off. For
            // example, a trace starting with that prefix followed by "Error" keeps only "Error".
            if ("event".equals(job.getJobType()) && exceptionMsg.startsWith(gzl)) {
                exceptionMsg = exceptionMsg.substring(gzl.length());
            }
        }
        return exceptionMsg;
    }

    /**
     * Reads the local record with a lock and updates that copy rather than the in-memory job, so
     * fields changed elsewhere are kept and only the error fields are overwritten.
     */
    public void updateJobStatus(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        // 以本地存储中的job记录为准，将其更新为失败状态
        ExecuteJob tmp = strategy.findJob(job.getId(), true);
        if (tmp != null) {
            // For async-event-dispatch jobs, both objects are cast to EvtJobEntity. The root event
            // instance id always comes from the failing job, while the bizKey is copied only when
            // the stored record lacks one.
            if ("async-event-dispatch".equals(job.getJobHandlerType())) {
                ((EvtJobEntity)tmp).setRootEventInstId(((EvtJobEntity)job).getRootEventInstId());
                log.warn(String.format("设置失败evtjob%s的根实例Id%s", job.getId(), ((EvtJobEntity)job).getRootEventInstId()));
                if (WfUtils.isEmpty(((EvtJobEntity)tmp).getBizKey())) {
                    ((EvtJobEntity)tmp).setBizKey(((EvtJobEntity)job).getBizKey());
                }
            }
            tmp.setState(JobStateEnum.ERRORED.getNumber());
            tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // Duration is in milliseconds from creation to now. For example, created at 10:00:00
            // and failing at 10:00:03 gives 3000.
            tmp.setDuration(tmp.getEndTime().getTime() - tmp.getCreateDate().getTime());
            tmp.setSuccess(false);
            tmp.setExceptionMessage(getExceptionMsg());
            WfTraceType.WfTraceJobInfo jobInfo = WfTraceType.getOrCreate().getJobInfo();
            // The verify-SQL save is used only when the current trace carries job info with an
            // update flag and configuration does not disable it. The negated flag is passed as its
            // first argument.
            if (jobInfo != null && jobInfo.getIsUpdate() != null
                    && !WfConfigurationUtil.notSaveByVerifySql()) {
                commandContext.getExecuteJobManager().saveOrUpdateByVerifySql(!jobInfo.getIsUpdate(), tmp);
            } else {
                commandContext.getExecuteJobManager().saveOrUpdate(tmp);
            }
        } else {
            // A missing local record is only logged; no status is written.
            log.warn(String.format("job[%s] is not exist", job.getId()));
        }
    }

}
