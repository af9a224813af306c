/*
 * Queries the process status of one business key, limited to one entity number and one process
 * definition version. It needs all three inputs and returns null when any is empty. Pending jobs
 * are filtered by the current job, then by entity number and definition id, and suspended jobs by
 * entity number and definition id. Active executions and the latest historic instance are also
 * scoped to the entity, the key and the definition. The handler types are fewer than in the
 * parent: pending jobs cover start-process-event, async-continuation and async-trigger, and
 * suspended jobs add address-process-event.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * 只针对某个实体入库执行的某个版本流程的流程状态查询
 *
 *
 */
public class GetProcessStatusWithProcDefIdCmd extends GetProcessStatusCmd {

    private Log logger = LogFactory.getLog(GetProcessStatusWithProcDefIdCmd.class);
    private Long procDefId;
    private String entityNumber;

    public GetProcessStatusWithProcDefIdCmd(String entityNumber, String businessKey, Long curJobId, Long procDefId) {
        // The parent's no-code shortcut never runs here, because execute is overridden.
        super(businessKey, curJobId);
        this.procDefId = procDefId;
        this.entityNumber = entityNumber;
    }

    @Override
    public ProcessStatusEnum execute(CommandContext commandContext) {

        // Returning null means the status cannot be determined, which is different from NONE.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(procDefId)) {
            logger.debug(String.format("entityNumber:[%s]，businessKey[%s]，procDefId[%s]，入参为空，无法查询流程状态。", entityNumber, businessKey, procDefId));
            // 表示无法获取流程状态
            return null;
        }

        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobByMsgTypeAndBusKey(new String[] { "start-process-event", "async-continuation", "async-trigger" },
            businessKey);
        if (null != jobs) {
            filterCurJob(jobs);
            // For example, with procDefId 5 the list [current job, job with definition 6, matching
            // job with definition 5] keeps only the last one.
            filterByEntityNumberAndProcDefId(jobs);
        }
        if (jobs != null && jobs.size() > 0) {
            JobEntity job = jobs.get(0);
            if (WfUtils.isEmpty(job.getExceptionMessage())) {
                return getRunningState(job);
            }
            return getRetryState(job);
        }

        List<SuspendedJobEntity> suspendJobs = commandContext.getSuspendedJobEntityManager().findJobByMsgTypeAndBusKey(new String[] { "address-process-event", "start-process-event",
            "async-continuation", "async-trigger" }, businessKey);
        // Removes suspended jobs whose entity number or definition differs, before the first
        // remaining one decides the result.
        filterSuspendedJobByEntityNumberAndProcDefId(suspendJobs);
        if (suspendJobs != null && suspendJobs.size() > 0) {
            return getSuspendState(suspendJobs.get(0));
        }

        // 判断当前是否有满足的execution
        boolean existProcess = commandContext.getExecutionEntityManager().existActiveExecutionsByEntityNumberAndPkAndProcDefId(entityNumber, businessKey, procDefId);
        // An active execution for this entity, key and definition means the process is waiting, so
        // history is not consulted.
        if (existProcess) {
            return ProcessStatusEnum.PROCESSWAIT;
        }

        HistoricProcessInstance ps = commandContext.getHistoricProcessInstanceEntityManager().findLatestHiprocinstByEntityNumberAndPkAndProcDefId(entityNumber, businessKey, procDefId);
        if (ps != null) {
            // 查询完流程实例信息后，判断其结束时间，空表示未结束，处于待办状态，否则流程正常结束
            if (ps.getEndTime() == null) {
                return ProcessStatusEnum.PROCESSWAIT;
            } else {
                return ProcessStatusEnum.PROCESSNORMALFINISHED;
            }
        }

        return ProcessStatusEnum.NONE;
    }

    private void filterSuspendedJobByEntityNumberAndProcDefId(final List<SuspendedJobEntity> suspendJobs) {
        Iterator<SuspendedJobEntity> iterator = suspendJobs.iterator();
        while (iterator.hasNext()) {
            SuspendedJobEntity suspendedJob = iterator.next();
            // Keeps a job only when both its entity number and its definition id match this
            // command's values; null entries are removed.
            if (suspendedJob != null && entityNumber.equals(suspendedJob.getEntityNumber()) && procDefId.equals(suspendedJob.getProcessDefinitionId())) {
                continue;
            }
            iterator.remove();
        }
    }

    private void filterByEntityNumberAndProcDefId(final List<JobEntity> jobs) {
        Iterator<JobEntity> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            JobEntity job = iterator.next();
            // Applies the same rule to pending jobs: null entries and entries with a different
            // entity number or definition id are removed in place.
            if (job != null && entityNumber.equals(job.getEntityNumber()) && procDefId.equals(job.getProcessDefinitionId())) {
                continue;
            }
            iterator.remove();
        }
    }

}
