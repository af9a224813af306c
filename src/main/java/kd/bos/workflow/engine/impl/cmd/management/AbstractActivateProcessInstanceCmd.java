/*
 * Reactivates a suspended or failed process instance by moving its dead-letter jobs back to
 * executable jobs and activating the affected instances. execute first calls the subclass hook
 * initRequiredParams, which is expected to fill processInstanceId and deadLetterJobs through the
 * two setters. If dead-letter jobs were found, it activates the instance, moves each job back,
 * handles parent or child instances when cascade is set, and records an operation log. Otherwise
 * it activates the instance through SuspendOrActiveProcessCmd and moves back the dead-letter jobs
 * of its unfinished direct child instances.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendOrActiveProcessCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.MoveDeadLetterJobToExecutableJobCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public abstract class AbstractActivateProcessInstanceCmd implements Command<Void>{

	/**
	 * Key whose meaning is set by the subclass: a dead-letter job id in
	 * ActivateProcessInstanceByDeadLetterJobCmd, and a process instance id in
	 * ActivateProcessInstanceByProcessInstanceIdCmd.
	 */
	protected Long id;

	/**
	 * When true, a job on a child-instance execution or on a call activity also activates the
	 * related parent or child instance and fires the reactivation event; when false, each job is
	 * only moved back.
	 */
	protected boolean cascade;

	protected Long processInstanceId;

	/**
	 * Null or empty selects the branch that has no dead-letter jobs.
	 */
	protected List<DeadLetterJobEntity> deadLetterJobs;

	protected Log log = LogFactory.getLog(getClass());

	public AbstractActivateProcessInstanceCmd(Long id, boolean cascade) {
		this.id = id;
		this.cascade = cascade;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();

		CommandExecutor commandExecutor = pf.getCommandExecutor();
		ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
		DeadLetterJobEntityManager deadLetterManager = commandContext.getDeadLetterJobEntityManager();

		// Must run before the checks below, because it fills the fields they read; if it leaves
		// both fields null, execute does nothing and returns null.
		initRequiredParams(commandContext);

		if (deadLetterJobs != null && !deadLetterJobs.isEmpty()) {// 存在死信任务的情况

			// 激活流程
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// The instance is activated before its jobs are moved back.
				commandExecutor.execute(new ActivateProcessInstanceCmd(processInstanceId));
			}

			ExecutionEntity execution = null;
			for (DeadLetterJobEntity deadLetterJob : deadLetterJobs) {

				execution = executionManager.findById(deadLetterJob.getExecutionId());

				// Even when the job's execution no longer exists, the job is still moved back so
				// it is not left in the dead-letter table.
				if (execution == null) {

					// 激活死信任务
					log.info(String.format("execution is null! ExecutionId: %s  DeadLetterJobId: %s",
							deadLetterJob.getExecutionId(), deadLetterJob.getId()));

					reExecuteJob(pf, commandExecutor, deadLetterJob);
				} else {
					if (cascade) {// 批量激活激活子流程
						// A non-empty super execution id means this execution belongs to a child
						// instance started by a parent; after this job is moved back, the parent
						// instance is handled by activiteProcess, limited to the jobs of the super
						// execution.
						if (WfUtils.isNotEmpty(execution.getSuperExecutionId())) {// 如果不为空，则是子流程的分支实例
							reExecuteJob(pf, commandExecutor, deadLetterJob);

							// 父流程激活
							ExecutionEntity superExecution = execution.getSuperExecution();
							if (superExecution != null) {
								Long procInstId = superExecution.getProcessInstanceId();
								Long executionId = superExecution.getId();

								activiteProcess(commandContext, procInstId, executionId);
							}
						} else if (execution.getCurrentFlowElement() instanceof CallActivity) {
							// 调用活动，激活父流程到后续节点的错误任务，以及子流程实例
							ExecutionEntity subProcessInstance = executionManager
									.findSubProcessInstanceBySuperExecutionId(execution.getId());
							// With no child instance, the call activity's own job is moved back;
							// otherwise the child instance's dead-letter jobs are moved back and
							// that instance is activated.
							if (subProcessInstance == null) {// 子流程实例不存在
								reExecuteJob(pf, commandExecutor, deadLetterJob);
							} else {
								activiteProcess(commandContext, subProcessInstance.getProcessInstanceId(), null);
							}
							// Runs in both call-activity cases, after the job has been moved back
							// or the child has been handled.
							deadLetterManager.delete(deadLetterJob);
						} else {
							reExecuteJob(pf, commandExecutor, deadLetterJob);
						}

						// 流程错误重新激活事件
						if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
							// Fired once for each job whose execution exists, and only when
							// cascade is set and the dispatcher is enabled in the engine
							// configuration.
							new EventTriggerCmd("wf.AfterProcessErrorActivateEvent", execution, null)
									.execute(commandContext);
						}
					} else {
						reExecuteJob(pf, commandExecutor, deadLetterJob);
					}
				}
			}

			// One log entry for the whole command, written after all jobs are processed.
			OperationLogEntity operationLog = new OperationLogEntityImpl();
			WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, processInstanceId,
					OperationLogEntityConstants.TYPE_SUSPENDCANCEL);
		} else {// 没有死信任务时，同时去激活流程和子流程的死信任务
			// With no dead-letter jobs and an empty processInstanceId, nothing is done.
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// 激活流程
				commandExecutor.execute(new SuspendOrActiveProcessCmd(processInstanceId, false));// 激活流程实例
				// 激活死信子任务
				reExecuteSubProcessDeadLetterJob(commandContext);
			}
		}

		return null;
	}

	/**
	 * Finds historic instances whose superProcessInstanceId is this instance and whose endTime is
	 * null, so only unfinished direct children are covered and grandchildren are not. It then
	 * loads their dead-letter jobs with a single "in" filter and moves each one back. It returns
	 * early when there are no children or no jobs.
	 */
	private void reExecuteSubProcessDeadLetterJob(CommandContext commandContext) {
		// 查询未结束的子流程实例，再激活其对应的死信任务
		HistoricProcessInstanceEntityManager procInstEntityManager = commandContext
				.getHistoricProcessInstanceEntityManager();
		EntityQueryBuilder<HistoricProcessInstanceEntity> queryBuilder = procInstEntityManager.createQueryBuilder();
		queryBuilder.setSelectFields("id");
		queryBuilder.addFilter("superProcessInstanceId", processInstanceId).addFilter("endTime", "is null", null);
		List<HistoricProcessInstanceEntity> subProcInsts = procInstEntityManager.findByQueryBuilder(queryBuilder);
		if (subProcInsts == null || subProcInsts.isEmpty()) {
			return;
		}
		List<Long> procInstIds = new ArrayList<>(subProcInsts.size());
		for (HistoricProcessInstanceEntity subProcInst : subProcInsts) {
			procInstIds.add(subProcInst.getId());
		}

		QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "in", procInstIds) };
		List<DeadLetterJobEntity> subDeadLetterJobs = commandContext.getDeadLetterJobEntityManager()
				.findByQueryFilters(filters);
		if (subDeadLetterJobs == null || subDeadLetterJobs.isEmpty()) {
			return;
		}
		ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();
		CommandExecutor commandExecutor = pf.getCommandExecutor();
		for (DeadLetterJobEntity deadLetterJob : subDeadLetterJobs) {
			reExecuteJob(pf, commandExecutor, deadLetterJob);
		}
	}

	/**
	 * Gets the retry count from MessageServiceUtil, passing the job and the engine's configured
	 * async retry count, then moves the job back through its own command.
	 */
	private void reExecuteJob(ProcessEngineConfigurationImpl pf, CommandExecutor commandExecutor,
			DeadLetterJobEntity deadLetterJob) {
		int retries = MessageServiceUtil.getJobEntityRestries(deadLetterJob, null,
				pf.getAsyncExecutorNumberOfRetries());
		// 把job激活为可执行节点
		commandExecutor.execute(new MoveDeadLetterJobToExecutableJobCmd(deadLetterJob.getId(), retries));
	}

	/**
	 * Moves back the dead-letter jobs of procInstId, keeping only those on executionId when it is
	 * non-null, and activates the instance only if every job was moved. Example: 3 jobs with one
	 * on executionId gives actual 1 and expected 3, so the instance stays inactive. With
	 * executionId null, or with no jobs (0 == 0), the instance is activated.
	 */
	private void activiteProcess(CommandContext commandContext, Long procInstId, Long executionId) {
		ProcessEngineConfigurationImpl pf = commandContext.getProcessEngineConfiguration();

		CommandExecutor commandExecutor = pf.getCommandExecutor();

		List<DeadLetterJobEntity> jobs = getDeadLetterJobsByProcInstId(commandContext, procInstId);
		int actual = 0;
		int expected = 0;
		if (jobs != null && !jobs.isEmpty()) {
			expected = jobs.size();
			for (DeadLetterJobEntity job : jobs) {

				if (executionId != null && !executionId.equals(job.getExecutionId())) {
					continue;
				}

				reExecuteJob(pf, commandExecutor, job);
				actual++;
			}
		}

		if (actual == expected) {
			commandExecutor.execute(new ActivateProcessInstanceCmd(procInstId));
		}
	}

	protected List<DeadLetterJobEntity> getDeadLetterJobsByProcInstId(CommandContext commandContext,
			Long processInstanceId) {
		return commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
	}

	/**
	 * Must set processInstanceId and deadLetterJobs; it is called first in execute.
	 */
	protected abstract void initRequiredParams(CommandContext commandContext);

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public void setDeadLetterJobs(List<DeadLetterJobEntity> deadLetterJobs) {
		this.deadLetterJobs = deadLetterJobs;
	}
}
