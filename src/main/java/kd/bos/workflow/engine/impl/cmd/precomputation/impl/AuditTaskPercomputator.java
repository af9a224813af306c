package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * Precomputes the outcome of an approval node: it passes automatically when a repeat approver
 * already agreed or when the starter approves his own bill; otherwise it is handled by hand and the
 * precomputation stops there.
 */
public class AuditTaskPercomputator extends UserTaskPercomputator {

	public AuditTaskPercomputator(Long procinstId) {
		super(procinstId);
	}

	@Override
	public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants,
			DecisionOption approveDecision) {
		AuditTask auditTask = (AuditTask) userTask;
		String executionType = "byHand";
		List<Long> assigneeIds = participants;
		DecisionOption decision = approveDecision;
		// A node reached again after a rejection that must not be skipped is always handled by hand.
		if (!DynamicFlowUtil.rejectBackNotSkip(execution, userTask.getId())) {
			List<Long> repeaters = getRepeatApprovers(auditTask, task, participants, execution);
			if (!repeaters.isEmpty()) {
				executionType = "byAuto";
				assigneeIds = repeaters;
				logger.debug(String.format("节点%s符合重复审批人，处理人%s，执行类型%s", auditTask.getId(),
						WfUtils.listToString(repeaters, ","), executionType));
			} else if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())
					&& WfUtils.isNotEmptyForCollection(participants) && WfUtils.isNotEmpty(execution.getStartUserId())
					&& participants.contains(execution.getStartUserId())) {
				executionType = "byAuto";
				assigneeIds = new ArrayList<>(1);
				assigneeIds.add(execution.getStartUserId());
				logger.debug(String.format("节点%s符合业务提单人相同自动审批，处理人%s，执行类型%s", auditTask.getId(),
						execution.getStartUserId(), executionType));
			}
		}
		setApprovalResult(auditTask, participants, assigneeIds, decision, executionType, execution);
		// Only an automatic result lets precomputation continue to the next node.
		if (!"byAuto".equals(executionType)) {
			stopCalculator(auditTask);
		}
	}

	/**
	 * The participants who already agreed on an earlier node, when the node passes repeat approvers
	 * automatically; empty otherwise.
	 */
	private List<Long> getRepeatApprovers(AuditTask auditTask, TaskEntity task, List<Long> userIds,
			ExecutionEntity execution) {
		List<Long> approvers = new ArrayList<>();
		if (!auditTask.isRepeaterbtn() || !"auto".equals(auditTask.getRepeaterModel())
				|| !WfUtils.isNotEmptyForCollection(userIds)) {
			return approvers;
		}
		List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(auditTask, task, userIds, execution);
		for (Map<String, String> repeaterInfo : repeaterInfos) {
			String assigneeId = repeaterInfo.get("assigneeId");
			if ("Consent".equals(repeaterInfo.get("resultNumber")) && StringUtils.isNotBlank(assigneeId)) {
				Long userId = Long.valueOf(assigneeId);
				if (userIds.contains(userId) && !approvers.contains(userId)) {
					approvers.add(userId);
				}
			}
		}
		return approvers;
	}
}
