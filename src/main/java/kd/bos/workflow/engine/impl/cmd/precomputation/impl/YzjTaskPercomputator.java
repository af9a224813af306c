/*
 * Works out, while a process is precomputed, how a Yunzhijia approval node would be handled:
 * whether it is automatic or by hand, who handles it, and with which decision. doApprove tries its
 * rules in a fixed order. First, the last approvers are reused when no countersign is needed. Next
 * come repeated approvers who consented before, then the submitter being among the participants,
 * and last a general pass-rule check over the collected auto-approvers. Every path records its
 * outcome through setApprovalResult. The list autoApprovePersonCollection is filled in place by
 * isYZJRepeater and the submitter step, and later checks read its size. A result that is not
 * automatic calls stopCalculator so precomputation halts at this node.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

public class YzjTaskPercomputator extends AuditTaskPercomputator {

	public YzjTaskPercomputator(Long procinstId) {
		super(procinstId);
	}

	@Override
	public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants,
			DecisionOption approveDecision) {
		// Users treated as automatic approvers. The no-countersign step can replace this list with
		// the last approvers, and later steps append to it.
		List<Long> autoApprovePersonCollection = new ArrayList<>();
		YunzhijiaTask yzjTask = (YunzhijiaTask) userTask;
		DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
		// Stays "byHand" unless a rule matches. Any outcome other than "byAuto" stops
		// precomputation after the result is set.
		String executionType = "byHand";
		boolean isAutoAuditWhenSamePerson = process.getAutoAuditWhenSamePerson();
		boolean isNoNeedCountersign = yzjTask.isNoNeedCountersign();
		List<Long> assigneeIds = new ArrayList<>();
		boolean rejectBackNotSkip = DynamicFlowUtil.rejectBackNotSkip(execution, userTask.getId());
		// When DynamicFlowUtil reports true for this node, every automatic rule is skipped. The
		// result is then recorded as "byHand" with an empty assignee list, and precomputation
		// stops.
		if (!rejectBackNotSkip) {

			if (isNoNeedCountersign) {
				// 上次审批同意该节点的参与人
				autoApprovePersonCollection = new GetLastAuditParticipantsCmd(execution.getProcessInstanceId(),
						yzjTask.getId(), "approve", null).execute(commandContext);
				// If the rule holds for the current participant count, the previous approvers
				// become the assignees and the default decision is kept.
				if (AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution, yzjTask, participants.size(),
						commandContext, null)) {
					executionType = "byAuto";
					assigneeIds = autoApprovePersonCollection;
					logger.debug(String.format("节点%s符合同意无需再次回迁，处理人%s，决策项%s，执行类型%s", yzjTask.getId(), participants,
							defaultDecision.getNumber(), executionType));
					setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType, execution);
					return;
				}
			}

			// isYZJRepeater may add consenting repeaters to the collection even when it returns
			// false. Those users then count toward isAutoApprove below.
			if (isYZJRepeater(yzjTask, task, participants, execution, approveDecision, autoApprovePersonCollection)) {
				executionType = "byAuto";
				assigneeIds = autoApprovePersonCollection;
				// The repeater path forces an approve/"Consent" decision regardless of the node's
				// default decision.
				defaultDecision.setAuditType("approve");
				defaultDecision.setNumber("Consent");
				logger.debug(String.format("节点%s符合重复审批人，处理人%s，决策项%s，执行类型%s", yzjTask.getId(), "TODO",
						"approve", executionType));
				setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType, execution);
				return;
			} else if ("approve".equals(defaultDecision.getAuditType())) {
				// 如果同一节点是相同的人员，并且业务单据的提交人也在，就会自动会审
				if (isAutoAuditWhenSamePerson && WfUtils.isNotEmptyForCollection(participants)
						&& WfUtils.isNotEmpty(execution.getStartUserId())
						&& participants.contains(execution.getStartUserId())) {
					// Avoids counting the submitter twice, because isAutoApprove treats the
					// collection's size as the number of approvals.
					if (!autoApprovePersonCollection.contains(execution.getStartUserId())) {
						autoApprovePersonCollection.add(execution.getStartUserId());
					}
					if (isStarterSameAsYzjAuditor(execution.getStartUserId(), yzjTask, defaultDecision, participants)) {
						executionType = "byAuto";
						assigneeIds = new ArrayList<>();
						assigneeIds.add(execution.getStartUserId());
						logger.debug(String.format("节点%s符合业务提单人相同自动审批，处理人%s，决策项%s，执行类型%s", yzjTask.getId(),
								task.getStarterId(), defaultDecision.getNumber(), executionType));
						setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType, execution);
						return;
					} else {
						// 提单人单独不满足云之家通过规则，停止预计算
						stopCalculator(userTask);
					}
				}
			} else {
				// For a non-approve default decision the submitter rule does not apply, and the
				// caller's approveDecision is used instead.
				defaultDecision = approveDecision;
			}

			// 自动审批人满足通过规则时自动审批
			if (isAutoApprove(execution, yzjTask, participants, autoApprovePersonCollection)) {
				executionType = "byAuto";
				logger.debug(String.format("节点%s符合自动审批条件，处理人%s，决策项%s，执行类型%s", yzjTask.getId(), task.getStarterId(),
						defaultDecision.getNumber(), executionType));
				assigneeIds = autoApprovePersonCollection;
			} else {
				// The real participants handle the task by hand, so executionType stays "byHand"
				// and precomputation stops below.
				assigneeIds = participants;
			}
		}
		// 设置审批结果
		setApprovalResult(yzjTask, participants, assigneeIds, defaultDecision, executionType, execution);
		if (!"byAuto".equals(executionType)) {// 非自动审批时停止预计算
			stopCalculator(yzjTask);
		}
	}

	/**
	 * 是否符合自动审批
	 */
	private boolean isAutoApprove(ExecutionEntity execution, YunzhijiaTask yzjTask, List<Long> participants,
			List<Long> autoApprovePersonCollection) {

		// Every collected auto-approver counts as one approval out of participants.size(). For
		// example, 2 collected users among 3 participants are checked as 2 of 3 against the node's
		// pass rule.
		return AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(autoApprovePersonCollection, execution, yzjTask,
				participants.size(), commandContext, autoApprovePersonCollection.size(), true, null);
	}

	/**
	 * 重复审批人 判断通过还是不通过
	 */
	private boolean isYZJRepeater(YunzhijiaTask yzjTask, TaskEntity task, List<Long> userIds,
			ExecutionEntity execution, DecisionOption approveDecision, List<Long> autoApprovePersonCollection) {
		// 1、拿到每个人之前是否审批过，如果审批过，有没有审批同意。
		// 2、计算同意人数是否满足。
		boolean result = false;
		String handleWey = yzjTask.getRepeaterModel();
		boolean isRepeaterbtn = yzjTask.isRepeaterbtn();
		int countForAudit = 0; // 重复审批人同意的人数
		// Prior approvals are counted only when the repeater switch is on and the model is "auto".
		// Otherwise countForAudit stays 0, but the rule check below still runs.
		if (isRepeaterbtn && "auto".equals(handleWey)) {// 自动处理
			for (Long userId : userIds) {
				boolean canCount = false; // 重复审批人只需要同意一次就可以加入到自动审批人集合，并加入到同意人数
				List<Long> userIdList = new ArrayList<>(1);
				userIdList.add(userId);
				// History is looked up per user so that each record can be matched to that user
				// alone.
				List<Map<String, String>> repeaterInfos = PercomputatorUtils.getRepeaterInfo(yzjTask, task, userIdList,
						execution);
				for (Map<String, String> repeaterInfo : repeaterInfos) {
					String resultNumber = repeaterInfo.get("resultNumber");
					String assigneeId = repeaterInfo.get("assigneeId");
					// A user counts at most once, on the first matching "Consent" record. For
					// example, if A and C of participants [A, B, C] consented earlier,
					// countForAudit becomes 2 and both are added to the collection.
					if ("Consent".equals(resultNumber)
							&& StringUtils.equals(String.valueOf(userId), assigneeId)) {
						// 如果是同意，把人放入到重复审批人集合中
						if (!autoApprovePersonCollection.contains(Long.valueOf(assigneeId))) {
							autoApprovePersonCollection.add(Long.valueOf(assigneeId));
						}
						canCount = true;
						break;
					}
				}
				// 能否自动审批 增加变量值
				if (canCount) {
					countForAudit++;
				}
			}
		}
		// Empty participants give false without any rule check.
		if (WfUtils.isNotEmptyForCollection(userIds)) {
			result = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(autoApprovePersonCollection, execution,
					yzjTask, userIds.size(), commandContext, countForAudit, true, null);
		}
		return result;

	}

	/**
	 * 判断业务提单人单独审批时是否符合云之家的通过规则
	 */
	private boolean isStarterSameAsYzjAuditor(Long starterId, YunzhijiaTask yzjTask, DecisionOption decision,
			List<Long> userIds) {

		// Judges the node's pass mode as if the submitter were one approval out of userIds.size()
		// voters. An unrecognised mode yields false.
		switch (yzjTask.getBusinessModel()) {
		case YunzhijiaTask.PASS_BY_ONE:
			return true;
		case YunzhijiaTask.ONE_VOTE_VETO:
			// Under veto voting, a single approval decides only when the submitter is the sole
			// participant.
			if (userIds.size() == 1) {
				return true;
			}
			break;
		case YunzhijiaTask.VOTE_ON_PROPORTION:
			return AuditRuleForYzjUtil.isThroughVotePercentage(1, userIds.size(), yzjTask, decision.getAuditType());
		case YunzhijiaTask.ALL_VOTE:
			// Unanimous voting passes only with a single participant and an approve decision.
			if (userIds.size() == 1 && "approve".equals(decision.getAuditType())) {
				return true;
			}
			break;
		case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
			return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(), yzjTask, decision.getAuditType());

		default:
			break;
		}
		return false;
	}

}
