/*
 * Reduces the workflow state of one business key to a single ProcessStatusEnum. The checks run in
 * order of precedence: a shortcut for no-code flows, then pending jobs of the listed handler types
 * other than the caller's own job, then suspended jobs, then active executions or the latest
 * historic instance, and finally NONE. Job statuses come from the job's handler type, as a running
 * status or a retry status depending on its exception message. The helpers are protected so that a
 * subclass can reuse them.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * 获取流程实例实时数据并聚合为最终流程单据状态的命令
 *
 *
 */
public class GetProcessStatusCmd implements Command<ProcessStatusEnum> {

    protected String businessKey;
    /**
     * Id of the job currently executing. It is removed from the pending jobs so that the caller
     * does not see itself as running.
     */
    protected Long curJobId;
    protected Map<String, Object> variables;

    public GetProcessStatusCmd(String businessKey, Long curJobId) {
        this.businessKey = businessKey;
        this.curJobId = curJobId;
        // With an empty map, the no-code shortcut in execute is skipped.
        this.variables = new HashMap<String, Object>();
    }

    public GetProcessStatusCmd(String businessKey, Long curJobId, Map<String, Object> variables) {
        this.businessKey = businessKey;
        this.curJobId = curJobId;
        this.variables = variables;
    }

    @Override
    public ProcessStatusEnum execute(CommandContext commandContext) {
        if (variables != null && !variables.isEmpty()) {
            Object processType = variables.get("processType");
            Object processDefId = variables.get("procdefid");
            // For example, {"processType":"NoCodeFlow","procdefid":123} returns NONE before any
            // job or instance is queried.
            if (ModelType.NoCodeFlow.name().equals(processType) && processDefId != null && StringUtils.isNotBlank(String.valueOf(processDefId))) {
                return ProcessStatusEnum.NONE;
            }
        }

        // The same six handler types are used to query suspended jobs below.
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobByMsgTypeAndBusKey(new String[] { "address-process-event", "start-process-event",
                "start-callactivity-event", "async-continuation", "multi-async-continuation", "async-trigger" }, businessKey);
        if (null != jobs) {
            // Filters the list in place, so the list returned by the manager must allow removal.
            filterCurJob(jobs);
        }
        if (jobs != null && jobs.size() > 0) {
            // Only the first remaining job decides the result, in the order the manager returns
            // them.
            JobEntity job = jobs.get(0);
            if (WfUtils.isEmpty(job.getExceptionMessage())) {
                // An empty exception message means the job has not failed, so it reports a running
                // status; otherwise it reports a retry status.
                return getRunningState(job);
            }
            return getRetryState(job);
        }

        List<SuspendedJobEntity> suspendJobs = commandContext.getSuspendedJobEntityManager().findJobByMsgTypeAndBusKey(new String[] { "address-process-event", "start-process-event", "start-callactivity-event", "async-continuation", "multi-async-continuation", "async-trigger" }, businessKey);
        if (suspendJobs != null && suspendJobs.size() > 0) {
            return getSuspendState(suspendJobs.get(0));
        }

        HistoricProcessInstance ps = null;
        // When active executions exist, a newly created historic instance is used instead of one
        // loaded from storage.
        boolean existProcess = commandContext.getExecutionEntityManager().existActiveExecutionsByBusinessKey(businessKey);
        if (existProcess) {
            ps = commandContext.getHistoricProcessInstanceEntityManager().create();
        } else {
            ps = commandContext.getHistoricProcessInstanceEntityManager().findLatestHistoricProcessInstanceByBusinessKey(businessKey);
        }

        if (ps != null) {
            // 查询完流程实例信息后，仅判断是否有结束时间即可，如有则证明正常执行完成
            if (ps.getEndTime() != null) {
                // An end time means the instance finished; without one it is reported as waiting.
                return ProcessStatusEnum.PROCESSNORMALFINISHED;
            }
            return ProcessStatusEnum.PROCESSWAIT;
        }

        return ProcessStatusEnum.NONE;
    }

    protected ProcessStatusEnum getSuspendState(final SuspendedJobEntity job) {
        // Maps each handler type to a suspended status; unknown types give null.
        switch (job.getJobHandlerType()) {
            case "address-process-event":
                return ProcessStatusEnum.ADDRESSMSGSUSPEND;
            case "start-process-event":
            case "start-callactivity-event":
                return ProcessStatusEnum.STARTMSGSUSPEND;
            case "async-continuation":
            case "async-trigger":
            case "multi-async-continuation":
                return ProcessStatusEnum.PROCESSSUSPEND;
            default:
                return null;
        }
    }

    protected ProcessStatusEnum getRetryState(final JobEntity job) {
        // Maps each handler type to a retry status; the async and trigger types share the
        // start-message retry status, and unknown types give null.
        switch (job.getJobHandlerType()) {
            case "address-process-event":
                return ProcessStatusEnum.ADDRESSMSGONTRYINGWHENERRORED;
            case "start-process-event":
            case "start-callactivity-event":
                return ProcessStatusEnum.STARTMSGONTRYINGWHENERRORED;
            case "async-continuation":
            case "async-trigger":
            case "multi-async-continuation":
                return ProcessStatusEnum.STARTMSGONTRYINGWHENERRORED;
            default:
                return null;
        }
    }

    protected ProcessStatusEnum getRunningState(final JobEntity job) {
        // Maps each handler type to a running status; unknown types give null.
        switch (job.getJobHandlerType()) {
            case "address-process-event":
                return ProcessStatusEnum.ADDRESSMSGRUNING;
            // "start-callactivity-event" shares the start-message running status.
            case "start-process-event":
            case "start-callactivity-event":
                return ProcessStatusEnum.STARTMSGRUNING;
            case "async-continuation":
            case "async-trigger":
            case "multi-async-continuation":
                return ProcessStatusEnum.TRIGGERMSGRUNING;
            default:
                return null;
        }
    }

    protected void filterCurJob(List<JobEntity> jobs) {
        Iterator<JobEntity> iter = jobs.iterator();
        while (iter.hasNext()) {
            JobEntity entity = iter.next();
            // Uses equals on the job id, so a null curJobId removes nothing.
            if (entity.getId().equals(curJobId)) {
                iter.remove();
            }
        }
    }
}
