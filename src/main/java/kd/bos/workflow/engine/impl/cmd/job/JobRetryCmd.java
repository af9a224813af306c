/*
 * Error handler that reschedules a failed job after a wait. Event jobs follow the error strategy
 * in their handler configuration, and other jobs use the shared job strategy. Either path may
 * return a new retry or dead-letter entity. That entity gets one fewer retry and a due date
 * computed from the configured interval and calendar unit. The original record is then marked
 * errored. For address-process-event jobs, a close listener later removes the new entity if the
 * business bill was withdrawn.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

public class JobRetryCmd extends JobErrorHandleCmd {

    public JobRetryCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy strategy) {
        super(job, exception, strategy);
    }

    @Override
    public AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        AbstractJobEntity newJobEntity = null;
        ProcessEngineConfiguration processEngineConfig = commandContext.getProcessEngineConfiguration();
        // 如果任务执行失败，转入任务排队池重新调度执行
        if (job instanceof EvtJobEntity) {
            // The handler configuration is JSON; its errorStrategy entry is used unless the
            // subscription's rule forbids retrying, which forces the ignore strategy.
            Map<String, Object> cfg = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
            String errorStrategy = (String)cfg.get("errorStrategy");
            if (EvtJobUtil.isNotRetryByRule(commandContext, ((EvtJobEntity)job).getSubscriptionId())) {// 按规则不重试时忽略
                errorStrategy = EventDispatchContext.ERRORSTRATEGY_IGNORE;
            }
            newJobEntity = ExceptionUtil.handleEventJobStrategy(commandContext, (EvtJobEntity)job, exception,
                errorStrategy);
        } else {
            // Non-event jobs are cast to JobEntity here, so any other ExecuteJob type fails with a
            // ClassCastException.
            newJobEntity = ExceptionUtil.handleJobStrategy(commandContext, (JobEntity)job, exception);
        }

        if (newJobEntity != null) {
            // Retries are counted from the failed job, not from the new entity, so each failure
            // removes exactly one.
            newJobEntity.setRetries(job.getRetries() - 1);

            int cusWaitTime = -1;
            // A caller-supplied interval or unit of -1 or less means unset, and the engine default
            // and minutes are used instead.
            if (this.errorStrategy != null && this.errorStrategy.getIntervalVal() > -1) {
                cusWaitTime = this.errorStrategy.getIntervalVal();
            }
            int calType = Calendar.MINUTE;
            if (this.errorStrategy != null && this.errorStrategy.getCalType() > -1) {
                calType = this.errorStrategy.getCalType();
            }
            // Non-message jobs that already have a due date are rescheduled from that date using
            // the default failed-job wait time. All others start from the current time with the
            // async failed-job wait time.
            if (job.getDuedate() != null && !"message".equals(job.getJobType())) {
                newJobEntity.setDuedate(calculateDueDate(commandContext,
                    MessageServiceUtil.getJobWaitTime(job, cusWaitTime > -1 ? cusWaitTime
                        : processEngineConfig.getDefaultFailedJobWaitTime()),
                    job.getDuedate(), calType));
            } else {
                newJobEntity.setDuedate(calculateDueDate(commandContext,
                    MessageServiceUtil.getJobWaitTime(job, cusWaitTime > -1 ? cusWaitTime
                        : processEngineConfig.getAsyncFailedJobWaitTime()),
                    null, calType));
            }
        }
        log.debug(String.format("--------------------------job %s and job type:%s", job.getId(),
            job.getJobHandlerType()));
        // Runs even when no new entity was produced, so the original record is always marked
        // errored if it exists locally.
        updateJobStatus(commandContext, strategy);

        // 任务生成后需要校验单据是否被撤销，是的话删除生成的重试任务并记录信息
        checkJobUnsubmit(commandContext, newJobEntity);
        return newJobEntity;
    }

    /**
     * The check is deferred to context close and registered first, so it runs before other close
     * listeners once the retry entity has been written.
     */
    private void checkJobUnsubmit(CommandContext commandContext, AbstractJobEntity newJobEntity) {
        if ("address-process-event".equals(job.getJobHandlerType())) {
            commandContext.addCloseListenerFirst(new DefaultCommandContextCloseListener("jobRetry-check-unsubmit") {
                @Override
                public void closing(CommandContext commandContext) {
                    super.closing(commandContext);
                    // 任务不存在，或业务已撤销删除时，删除生成的重试任务：
                    // 1、jobId = rootJobId，按任务自身判断。
                    // 2、jobId != rootJobId，说明此任务是子任务，按rootJobId判断。
                    String source = job.getSource();
                    // An empty job type routes by source alone; the job is read without a lock
                    // only to test whether it still exists.
                    JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "");
                    JobEntity checkJob = (JobEntity)strategy.findJob(job.getId(), false);
                    if (checkJob == null || WfCacheHelper.existWithdrawDeleteBizJobs(checkJob.getEntityNumber(),
                        checkJob.getId())
                        || !checkJob.getId().equals(checkJob.getRootJobId())
                            && WfCacheHelper.existWithdrawTimerOrDeadJobRootId(checkJob.getEntityNumber(),
                                checkJob.getRootJobId())) {
                        // Only timer and dead-letter retry entities are deleted; other entity
                        // types are left in place.
                        if (newJobEntity instanceof TimerJobEntity) {
                            commandContext.getTimerJobEntityManager().delete(newJobEntity.getId());
                        } else if (newJobEntity instanceof DeadLetterJobEntity) {
                            commandContext.getDeadLetterJobEntityManager().delete(newJobEntity.getId());
                        }
                        JobEntity inWfJob = commandContext.getJobEntityManager().findById(job.getId());
                        if (inWfJob != null) {
                            inWfJob.setExceptionMessage(
                                String.format("%s;%s", inWfJob.getExceptionMessage(), "current bill is unsubmit."));
                            commandContext.getJobEntityManager().update(inWfJob);
                            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getBusinessKey(),
                                job.getEntityNumber());
                        }
                    }
                }
            });
        }
    }

    /**
     * Calculates the next retry time.
     */
    protected Date calculateDueDate(CommandContext commandContext, int waitTimeInMinutes, Date oldDate, int calType) {
        // The amount is added in the calType unit, despite the parameter name. For example, a wait
        // of 5 with Calendar.MINUTE moves an old due date forward by five minutes, and with
        // Calendar.HOUR by five hours.
        Calendar newDateCal = new GregorianCalendar();
        if (oldDate != null) {
            newDateCal.setTime(oldDate);
        } else {
            // 若jobEntity中dueDate不存在，则以当前时间作为基准生成。
            newDateCal.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        }
        newDateCal.add(calType, waitTimeInMinutes);
        return newDateCal.getTime();
    }

}
