/*
 * Moves a process past a node that nobody can handle. If the variables mark this execution as the
 * trigger of an audit abort, it only plans async continuation and stops. Otherwise it narrows the
 * variables to the current node's dynamic type and resolves the current task. With a task, it
 * takes a distributed task-complete lock and skips the task, reactivating a suspended process
 * instance around the skip. Without a task, it records the skip in history and continues the
 * execution or reactivates the process. If a called subprocess is still running, it abandons that
 * subprocess instead.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 跳转至当前节点后无力可办，继续向下级节点流转
 */
public class SkipTaskAndContinueCmd implements Command<Void> {

	/**
	 * Taken from the execution when the command is built, so a later change of the execution's
	 * current task is not seen.
	 */
	private Long currentTaskId;
	private Long curUserId;
	private Map<String, Object> variables;
	private ExecutionEntity execution;
	/**
	 * Stays false with the three-argument constructor, so no reactivation happens then.
	 */
	private boolean isSuspendProcess;

	private Log log = LogFactory.getLog(getClass());

	public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables) {
		this.execution = execution;
		this.currentTaskId = execution.getCurrentTaskId();
		this.curUserId = curUserId;
		this.variables = variables;
	}

	public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
			boolean isSuspendProcess) {
		this.execution = execution;
		this.currentTaskId = execution.getCurrentTaskId();
		this.curUserId = curUserId;
		this.variables = variables;
		this.isSuspendProcess = isSuspendProcess;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		log.debug("SkipTaskAndContinueCmd");
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// If the id lookup finds nothing, the first task of the execution is used, if there is
		// one.
		TaskEntity task = commandContext.getTaskEntityManager().findById(this.currentTaskId);
		if (task == null) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager()
					.findTasksByExecutionId(this.execution.getId());
			if (tasks != null) {
				if (tasks.size() > 0) {
					task = tasks.get(0);
				}
			}
		}
		// Checked on the caller's raw variables, before they are narrowed by dynamic type.
		if (leaveWhenAuditAbort(this.variables)) {
			taskHelper.planExecutionOperationAsync(commandContext, this.execution);
			return null;
		}
		// 按动态类型提取当前节点变量
		this.variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(this.execution, this.variables);
		Object type = this.variables.get(VariableConstants.DYNTYPE);
		// Reactivation is not cascaded when the dynamic type is one of the three parent-process
		// jump, abort or withdraw types.
		boolean cascade = !isDynTypeFromParent(type);

		if (null != task) {
			String callActivityDynType = CallActivityUtil.getCallActivityFinishedDynType(type);
			// For a call-activity-finished type, the variables are also stored on the execution,
			// not only on the task.
			if (null != callActivityDynType) {
				this.execution.setVariablesLocal(this.variables);
			}

			// The lock key comes from the task id, so concurrent completion of the same task is
			// serialised. The try-with-resources releases the lock.
			try (final DLock lock = DLock.create(String.format(LockConstants.TASKCOMPLETE, new Object[] { task.getId() }),
					String.format(ResManager.loadKDString("跳转[%1$s]", "SkipTaskAndContinueCmd_1",
							"bos-wf-engine", new Object[0]),
							new Object[] { task.getId() })).fastMode()) {
				// Waits up to 60000 ms, that is 60 s; if it fails, a busy-task error is thrown.
				boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
				if (lockNotNeededOrSuccess) {
					if (this.isSuspendProcess) {
						// A hidden task, or a running dead-letter job on the instance, gets only
						// reactivation and a history record; the task is not skipped.
						if ((!task.isDisplay())
								|| (existRunningDeadLetterJob(commandContext, this.execution.getProcessInstanceId()))) {
							task.setVariablesLocal(this.variables);
							new ActivateProcessInstanceByProcessInstanceIdCmd(this.execution.getProcessInstanceId(),
									cascade).execute(commandContext);
							String skipReason = (String) this.variables.get(VariableConstants.SKIPREASON);
							String executionType = (String) this.variables.get(VariableConstants.EXECUTIONTYPE);
							commandContext.getHistoryManager().recordActivityExecutionType(this.execution, executionType,
									skipReason);
						} else {
							// The instance is reactivated before skipping, so the skip runs on an
							// active process.
							new ActivateProcessInstanceByProcessInstanceIdCmd(this.execution.getProcessInstanceId(),
									cascade).execute(commandContext);
							task.setVariablesLocal(this.variables);
							taskHelper.skipTask(task, this.curUserId, this.variables);
						}
					} else {
						task.setVariablesLocal(this.variables);
						taskHelper.skipTask(task, this.curUserId, this.variables);
					}

				} else {
					throw new KDBizException(
							ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51",
									"bos-wf-engine", new Object[0]));
				}

			}
		} else {
			FlowElement currentFlowElement;
			// Variables carried over from the previous node are removed before this node's
			// variables are written.
			DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(this.execution);
			this.execution.setVariablesLocal(this.variables);
			// Read back from the execution, so values just set locally are included.
			String skipReason = (String) this.execution.getVariable(VariableConstants.SKIPREASON);
			String executionType = (String) this.execution.getVariable(VariableConstants.EXECUTIONTYPE);
			commandContext.getHistoryManager().recordActivityExecutionType(this.execution, executionType, skipReason);
			if (((currentFlowElement = this.execution.getCurrentFlowElement()) instanceof CallActivity)
					|| ((currentFlowElement instanceof BillTask))) {
				// Finished means no child execution has this one as its super execution.
				if (isSubprocessFinished(commandContext)) {
					if ((currentFlowElement instanceof CallActivity)) {
						if (this.isSuspendProcess) {
							new ActivateProcessInstanceCmd(this.execution.getProcessInstanceId())
									.execute(commandContext);
						}
						ExecutionEntity parent = this.execution.getParent();
						// Variables are copied up only to a non-scope multi-instance root, before
						// the execution continues.
						if ((null != parent) && (!parent.isScope()) && (parent.isMultiInstanceRoot())) {
							parent.setVariablesLocal(this.variables);
						}
						taskHelper.planExecutionOperationAsync(commandContext, this.execution);
					} else {
						// For a finished BillTask in a suspended process, only reactivation
						// happens; no continuation is planned here.
						if (this.isSuspendProcess) {
							new ActivateProcessInstanceByProcessInstanceIdCmd(this.execution.getProcessInstanceId(),
									cascade).execute(commandContext);
						} else {
							taskHelper.planExecutionOperationAsync(commandContext, this.execution);
						}
					}
					return null;
				}
				this.log.debug("subProcessNotFinished, executionId:" + this.execution.getId());
				// The subprocess is still running: the variables go to a non-scope parent, the
				// called process is abandoned, and no continuation is planned.
				ExecutionEntity parent = this.execution.getParent();
				if ((null != parent) && (!parent.isScope())) {
					parent.setVariablesLocal(this.variables);
				}
				CallActivityUtil.abandonCallActivityBySuperExecution(commandContext, this.execution, this.variables);
				if (this.isSuspendProcess) {
					new ActivateProcessInstanceByProcessInstanceIdCmd(this.execution.getProcessInstanceId(), cascade)
							.execute(commandContext);
				}
			} else {
				// Any other node type without a task is treated as skipped by comment.
				this.log.debug(this.execution.toString() + ":skip by comment");
				if (this.isSuspendProcess) {
					new ActivateProcessInstanceByProcessInstanceIdCmd(this.execution.getProcessInstanceId(), cascade)
							.execute(commandContext);
				} else {
					taskHelper.planExecutionOperationAsync(commandContext, this.execution);
				}
			}
		}
		return null;
	}

	/**
	 * True only when all of these hold: the source instance id is a Long; the key
	 * "<sourceId>_<trigger constant>" holds a Long equal to this execution's id; the source id
	 * equals this execution's process instance; and no dynamic type is set. For source id 100, the
	 * key starts with "100_".
	 */
	private boolean leaveWhenAuditAbort(Map<String, Object> variables) {
		if ((null != variables) && ((variables.get(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID) instanceof Long))) {
			Long sourceProcInstId = (Long) variables.get(VariableConstants.AUDITABORT_SOURCEPROCESSINSTANCEID);
			String triggerKey = String.format("%s_%s",
					new Object[] { sourceProcInstId, VariableConstants.AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID });
			if ((variables.get(triggerKey) instanceof Long)) {
				Long triggerExecutionId = (Long) variables.get(triggerKey);
				Object dynType = variables.get(VariableConstants.DYNTYPE);
				return (null == dynType) && (triggerExecutionId.equals(this.execution.getId()))
						&& (sourceProcInstId.equals(this.execution.getProcessInstanceId()));
			}
		}
		return false;
	}

	private boolean isSubprocessFinished(CommandContext commandContext) {
		List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
				.findChildExecutionsBySuperExecId(this.execution.getId());
		return (null == childExecutions) || (childExecutions.isEmpty());
	}

	/**
	 * Used to keep a hidden-or-failing process from skipping its task during reactivation.
	 */
	private boolean existRunningDeadLetterJob(CommandContext commandContext, Long processInstanceId) {
		return commandContext.getDeadLetterJobEntityManager().existRunningDeadLetterJob(processInstanceId);
	}

	private boolean isDynTypeFromParent(Object type) {
		return (VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP.equals(type)) || (VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT.equals(type))
				|| (VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW.equals(type));
	}
}
