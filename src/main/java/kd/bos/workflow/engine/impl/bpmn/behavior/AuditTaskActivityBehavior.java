package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;

/**
 * 审批节点：人工任务，另有审批设置。任务建好后先看能否自动审批（发起人即审批人、满足自动审批条件、
 * 重复审批人）；不能时才发待办、自动传阅与自动协办。
 */
public class AuditTaskActivityBehavior extends UserTaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected AuditTask auditTask;

	public AuditTaskActivityBehavior(AuditTask auditTask) {
		super(auditTask);
		this.auditTask = auditTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		// The task is made by the user task behaviour and may already be done by the time this
		// returns.
		super.execute(execution);
		TaskEntity task = ((ExecutionEntity) execution).getCurrentTask();
		// No waiting task was made: the node was skipped or has already left.
		if (task == null || WfUtils.isEmpty(task.getId()) || task.isDeleted()
				|| !task.getId().equals(((ExecutionEntity) execution).getCurrentTaskId())) {
			return;
		}
		// This check has side effects: it may audit the task automatically, so it runs exactly
		// once, and to-dos follow only when the task still waits.
		if (isManualProcessing(task, execution)) {
			List<Long> autoCoordinatorIds = TaskDelegateCalculateUtil.calcAutoCoordinatorIdsWithDelegation(commandContext,
					(ExecutionEntity) execution, task, auditTask);
			TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);
			if (canCreateTodoWhenSameAuditor(commandContext, execution, task)) {
				planToDoJob(commandContext, task.getId(), execution);
			}
			// In tests, the to-do and the create event still happen, but circulation, coordination
			// and precomputation do not.
			if (!WfUtils.isTesting()) {
				planAutoCirculateJob(commandContext, execution, task.getId(), "start");
				doAutoCoordinate(commandContext, (ExecutionEntity) execution, auditTask, task.getId(), autoCoordinatorIds);
				PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", auditTask, task);
			}
			// The listeners get a copy of the participants.
			triggerCreateTaskEvent(task, new ArrayList<>(task.getParticipants()), commandContext);
		}
	}

	/**
	 * Whether the task waits for a person. It is audited automatically instead when the starter is
	 * the auditor (and the process allows it), when the auto audit condition of the node holds, or
	 * by the repeated approver rule.
	 */
	public boolean isManualProcessing(TaskEntity task, DelegateExecution execution) {
		TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
		// Checked in order, and the first rule that holds audits the task: the starter is the
		// auditor, then the node's condition, then the repeated approver rule.
		if (taskHelper.isStarterSameAsAuditor(task)) {
			taskHelper.doAutoAudit((ExecutionEntity) execution, WfUtils.getDefaultDecision(auditTask), task.getStarterId(), null);
			return false;
		}
		AutoAudit autoAudit = auditTask.getAutoAudit();
		if (autoAudit != null && autoAudit.isAutoAuditWhenMatch()
				&& ConditionUtil.hasTrueCondition(autoAudit.getAutoAuditCondition(), execution, auditTask.getId())) {
			DecisionOption option = WfUtils.getDecisionOption(auditTask, autoAudit.getAutoDecisionWhenMatch());
			// An empty opinion gives null, not an empty text.
			ILocaleString opinion = WfUtils.isEmpty(autoAudit.getAutoOpinionWhenMatch()) ? null
					: new LocaleString(autoAudit.getAutoOpinionWhenMatch());
			taskHelper.doAutoAudit((ExecutionEntity) execution, autoAudit, option, opinion);
			return false;
		}
		return doSamePartiRule(execution, task);
	}

	/**
	 * The repeated approver rule for a task with one participant: when that person approved
	 * before, the task is audited or skipped as the node says. True when the task still waits.
	 */
	protected boolean doSamePartiRule(DelegateExecution execution, TaskEntity task) {
		// Zero or several participants leave the task waiting.
		if (!auditTask.isRepeaterbtn() || task.getIdentityLinks().size() != 1) {
			return true;
		}
		CommandContext commandContext = Context.getCommandContext();
		Long participantId = task.getIdentityLinks().get(0).getUserId();
		Context.getProcessEngineConfiguration().getTaskHelper().autoTransferRepeaterApproval(commandContext, task.getId(), participantId);
		// The transfer may have audited or removed the task. It still waits only if it is not
		// deleted and is still stored.
		return !task.isDeleted() && commandContext.getTaskEntityManager().findById(task.getId()) != null;
	}

	/**
	 * Whether a to-do is sent for the task; always, unless a node type says otherwise.
	 */
	protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution, TaskEntity task) {
		return true;
	}

	/**
	 * Asks the automatic coordinators of the node for their opinion on the task.
	 */
	protected void doAutoCoordinate(CommandContext commandContext, ExecutionEntity execution, AuditTask auditTask,
			Long taskId, List<Long> autoCoordinatorIds) {
		// With no coordinators, no request is made.
		if (autoCoordinatorIds == null || autoCoordinatorIds.isEmpty()) {
			return;
		}
		ILocaleString suggestion = null;
		// A suggestion is sent only when the whole setting chain exists and is not empty.
		if (auditTask.getAutoCoordinateModel() != null && auditTask.getAutoCoordinateModel().getAutoCoordinate() != null
				&& WfUtils.isNotEmpty(auditTask.getAutoCoordinateModel().getAutoCoordinate().getSuggestion())) {
			suggestion = new LocaleString(auditTask.getAutoCoordinateModel().getAutoCoordinate().getSuggestion());
		}
		new TaskCoordinateRequestCmd(taskId, Boolean.FALSE, autoCoordinatorIds, suggestion, null, Boolean.TRUE, Boolean.TRUE)
				.execute(commandContext);
	}
}
