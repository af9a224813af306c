/*
 * Simulates how a user-task node would be handled when a process instance is precomputed, and
 * chooses which node comes after it. through() finds or builds a task for the node and works out
 * its participants. It then records either a skip or an approval that uses the first decision
 * option, and flags the node's record item if the participant calculation threw. getNextNodes()
 * sends the flow back to the node that rejected the task when a reject-back is under way and the
 * fork structures allow it, and otherwise uses the superclass. The methods share the fields
 * result, model, prepareNode, afterAuditNodeSet and keyAuditorSet; recordAfterAuditNodeSet fills
 * afterAuditNodeSet, which isSkipTask then checks in "afteraudit" mode.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 人工任务节点的预计算
 */
public class UserTaskPercomputator extends DefaultPrecomputatorCmd {

	public UserTaskPercomputator(Long procinstId) {
		super(procinstId);
	}

	/**
	 * Records a result for the node unless no task can be found, in which case the precomputation
	 * stops without a result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void through(final CommandContext commandContext, final ExecutionEntity execution, final FlowNode flowNode) {

		// Holds an exception from the participant calculation so the walk can still record a skip
		// or approval before the error is attached to that node's record.
		Exception error = null;
		// 参数
		@SuppressWarnings("rawtypes")
		Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl) execution)
				.getTempVariableMap();
		// A node visited again reuses its existing temp variable; putIfAbsent below only stores a
		// new one, so the map keeps one entry per node id.
		NodeTempVariable tempVariable = tempVariableMap.containsKey(flowNode.getId())
				? tempVariableMap.get(flowNode.getId())
				: new NodeTempVariable();
		tempVariableMap.putIfAbsent(flowNode.getId(), tempVariable);
		tempVariable.setCurrentFlowElement(flowNode);
		tempVariable.setNodeId(flowNode.getId());
		UserTask userTask = (UserTask) flowNode;
		String flowNodeId = userTask.getId();
		// 参与人
		List<Long> userIds = new ArrayList<>();
		// 计算当前节点内的参与人
		// 优先从execution上拿
		TaskEntity task = execution.getCurrentTask();
		// The execution's current task is used only if it belongs to this node; otherwise a task
		// for this node is looked up or created.
		if (task == null || !task.getTaskDefinitionKey().equals(flowNodeId)) {
			task = PercomputatorUtils.getNodeTask(flowNode, execution);
			logger.debug(String.format("创建节点%s的任务", flowNodeId));
		}
		// 这种情况不该存在
		if (task == null) {
			logger.warn("任务为空，停止流转！");
			// Halts the whole precomputation rather than recording a result without a task.
			stopContinue();
			return;
		}
		tempVariable.setCurrentTask(task);
		// 设置这两个变量为处理变量
		execution.setTransientVariable(VariableConstants.PERCOMPUTATION_CNODE, flowNode.getId());
		task.setTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE, tempVariableMap);
		execution.setCurrentTaskOnly(task);
		// Passes a copy of the task's participants; it takes effect only in "afteraudit" mode.
		recordAfterAuditNodeSet(flowNode, task, new ArrayList<>(task.getParticipants()), execution);
		// A task bound to an ExecutionEntityImpl is treated as already handled by hand. Its stored
		// participants serve as both participants and executors, the entry message's decision
		// option is preferred over the node's first option, and the walk stops at this node.
		if (task.getExecution() instanceof ExecutionEntityImpl) {
			task.setExecution(execution);
			DecisionOption adapterDecision = entryNodeMsg.get("decisionOption") != null
					? (DecisionOption) entryNodeMsg.get("decisionOption")
					: this.getApproveDecision(userTask);
			// SYS_ME参与人
			userIds.addAll(task.getParticipants());
			logger.debug(String.format("%s为当前节点，以人工处理离开，参与人=处理人=%s，执行类型%s，决策项%s", flowNodeId,
					WfUtils.listToString(userIds, ","), "byHand", adapterDecision != null ? adapterDecision.getNumber() : ""));
			setApprovalResult(userTask, userIds, userIds, adapterDecision, "byHand", execution);
			// 如果是单个节点预计算，以人工处理结束了，就停止处理【视作当前任务被处理完了】
			stopCalculator(userTask);
			return;
		}
		// Only reached when the task is not bound to an ExecutionEntityImpl, so participants must
		// be calculated.
		ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration()
				.getParticipantCalculator();
		try {
			// 提交节点首次计算给参与人单据创建人，其余使用标准计算
			boolean isSubmitNode = isSubmit(userTask);
			// Coming from the start, the start event and its flow are already in the results when
			// the submit node is reached, so the creator is used then; a precomputation that
			// begins at the submit node itself uses the standard calculator.
			if (isSubmitNode && !result.isEmpty()) {
				userIds.add(execution.getCreatorId());
				logger.debug(String.format("第一个人工节点参与人设置为发起人%s", execution.getCreatorId()));
			} else {
				// 参与人
				userIds = participantCalculator.getUserIds(execution.getProcessInstanceId(), flowNodeId,
						execution.getBusinessKey(), execution, false);
				logger.debug(String.format("计算出参与人为%s", WfUtils.listToString(userIds, ",")));
				// 特殊处理 提交节点/提交节点不一定是第一个节点，
				if (userIds.isEmpty() && isSubmitNode && execution.getCreatorId() != null) {
					// A submit node can sit anywhere that a start event feeds it, so when
					// calculation finds nobody and a creator id exists, the creator becomes the
					// participant.
					userIds.add(execution.getCreatorId());
					logger.debug(String.format("提交节点计算不到参与人，参与人应该为单据创建人%s", execution.getCreatorId()));
				}
				// 其它节点，没有计算出参与人
				if (userIds.isEmpty()) {
					logger.debug("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未找到参与人");
				}
			}
		} catch (Exception e) {
			// The exception is not rethrown; userIds stays as it was before the failing call,
			// which is usually empty, and the node is still skipped or approved.
			logger.error(WfUtils.getExceptionStacktrace(e));
			error = e;
		}
		// Stores the computed participants on the task and passes whether the node allows having
		// no participant.
		TaskBehaviorUtil.updateParticipantVariable(task, userIds,
				userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
		// During a reject-back that must not skip this node, the approval path is taken even if a
		// skip rule would match.
		boolean rejectBackNotSkip = DynamicFlowUtil.rejectBackNotSkip(execution, flowNode.getId());
		if (!rejectBackNotSkip && isSkipTask(userTask, task, userIds)) {
			logger.debug("设置跳过结果");
			// 跳过
			setSkipResult(flowNode, userIds, execution);
		} else {
			logger.debug("设置人为审批结果");
			// 同意
			DecisionOption adapterDecision = this.getApproveDecision(userTask);
			doApprove(userTask, task, execution, userIds, adapterDecision);
		}
		// 只标识当前节点的异常，防止将后续节点都标识成参与人异常
		if (error != null && !result.isEmpty()) {
			for (IPreComputorRecordItem item : result) {
				if (flowNode.getId().equals(item.getNodeId())) {
					item.setErrType("participantError");
					item.setErrMsg(WfUtils.getPromptWordLocaleString(
							String.format("参与人计算异常%s", error.getMessage()), "UserTaskPercomputator_0", "bos-wf-engine"));
					item.setExceptionMsg(error.getMessage());
					item.setIsNormal(false);
					return;
				}
			}
		}
	}

	/**
	 * Adds a node description carrying the executors, then records a result carrying the
	 * participants. The type is rewritten in order: a submit node becomes STATUS_SKIP. In
	 * "stopWhenFirstApprove" mode, a node listed in prepareNode becomes STATUS_CURRENT, even if it
	 * is a submit node.
	 */
	protected void setApprovalResult(FlowElement flowNode, List<Long> userIds, List<Long> executors,
			DecisionOption adapterDecision, String executionType, ExecutionEntity execution) {
		// 层层向有流程属性的父级设置审批结果，用于显示在条件中，使用流程属性的时候
		String decisionNumber = adapterDecision != null ? adapterDecision.getNumber() : "";
		PercomputatorUtils.addNodeDesc(flowNode.getId(), decisionNumber, "approve", executors,
				executionType, (PreComputatorExecutionEntityImpl) execution);
		// 首节点也标识为提交
		executionType = this.isSubmit(flowNode) ? STATUS_SKIP : executionType;
		// 只有首次触达当前节点才从currentTo
		executionType = ("stopWhenFirstApprove".equals(model) && prepareNode.contains(flowNode.getId()))
				? STATUS_CURRENT
				: executionType;
		addNodeResult(flowNode, userIds, decisionNumber, executionType);
	}

	/**
	 * Returns a one-element list holding the node that rejected the task, an empty list when no
	 * reject node id is found, or the superclass's normal successors.
	 */
	@Override
	public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		UserTask userTask = (UserTask) flowNode;
		boolean isRejectBackToNode = getRejectBackToNode(commandContext, execution);
		TaskEntity currentTask = execution.getCurrentTask();
		Long currentActInstId = execution.getCurrentActInstId();
		logger.debug("execution " + execution.getId() + "/" + currentActInstId);
		// 被驳回回退时，转到驳回节点
		if (isRejectBackToNode || (userTask.isBackRejectedActivity() && currentTask != null
				&& "dismissed".equals(currentTask.getHandleState()) && WfUtils.isNotEmpty(currentActInstId))) {
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			String rejectNodeId = "";
			if (isRejectBackToNode) {
				// Clears the flag so the jump back happens only once.
				execution.setVariable(VariableConstants.REJECTBACKTONODE, null);
				rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, currentTask);
			} else {
				rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(), currentActInstId);
			}
			List<FlowNode> rejectBackNodes = new ArrayList<>(1);
			if (StringUtils.isNotBlank(rejectNodeId)) {
				// Assumes the reject node is an AuditTask; its join flag and fork structure decide
				// whether the jump is allowed.
				AuditTask auditTask = (AuditTask) process.getFlowElement(rejectNodeId);
				Map<String, NodeForkJoinModel> forkJoinModels = process.getForkJoinModels();
				Boolean currentNodeIsJoin = auditTask.getJoin();
				Boolean showRejectBackNode = isEnableRejectBack(userTask, auditTask, forkJoinModels, isRejectBackToNode,
						execution);
				// 审核并返回功能仅支持非汇聚节点驳回到同一分支的节点
				if (currentNodeIsJoin || !showRejectBackNode) {
					// A join target, or a reject-back that is not enabled, continues along the
					// normal outgoing flows.
					return super.getNextNodes(commandContext, execution, flowNode);
				}
				String auditTaskStructure = forkJoinModels.get(rejectNodeId).getForkStructure();
				String currentTaskStructure = forkJoinModels.get(userTask.getId()).getForkStructure();
				// If the reject node's fork structure contains the current node's structure
				// followed by "$", normal flow is used. Example: current "f1" and reject node
				// "f1$f2" match "f1$", so the flow continues normally.
				if (auditTaskStructure.contains(currentTaskStructure + "$")) {
					return super.getNextNodes(commandContext, execution, flowNode);
				}
				// 记录节点覆盖，通过
				addNodeResult(auditTask, Collections.emptyList(), "", "through");
				// Saves the source, target and type of the jump so the next node can read how it
				// was reached.
				transferVariablesToTemp(execution, flowNode.getId(), rejectNodeId, VariableConstants.REJECTBACKTONODE);
				rejectBackNodes.add(auditTask);
			}
			return rejectBackNodes;
		}
		return super.getNextNodes(commandContext, execution, flowNode);
	}

	/**
	 * Serialises the three values as JSON into the nodeId of a new temp variable and stores it
	 * under the DYNTONODE key, replacing any earlier jump record.
	 */
	private static void transferVariablesToTemp(ExecutionEntity execution, String curNode, String nextNodeId,
			String dynType) {
		Map<String, Object> param = new HashMap<>();
		param.put(VariableConstants.SRCNODE, curNode);
		param.put(VariableConstants.DYNTONODE, nextNodeId);
		param.put(VariableConstants.DYNTYPE, dynType);
		Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl) execution)
				.getTempVariableMap();
		NodeTempVariable tempVariable = new NodeTempVariable();
		tempVariable.setNodeId(SerializationUtils.toJsonString(param));
		tempVariableMap.put(VariableConstants.DYNTONODE, tempVariable);
	}

	/**
	 * Returns true only when the REJECTBACKTONODE variable equals the string "true" and the task
	 * was dismissed. For a YunzhijiaTask, the check uses the first child task, looked up by the
	 * parent task id or else the task's own id; no children means false. For other tasks, the
	 * current task itself must be dismissed, and a null current task leaves the result true.
	 */
	private boolean getRejectBackToNode(CommandContext commandContext, ExecutionEntity executionEntity) {
		Object rejectbackToNodeObj = executionEntity.getVariable(VariableConstants.REJECTBACKTONODE);
		boolean isRejectBackToNode = rejectbackToNodeObj != null && ("true").equals(rejectbackToNodeObj);
		if (isRejectBackToNode) {
			TaskEntity currentTask = executionEntity.getCurrentTask();
			if (currentTask != null && "YunzhijiaTask".equals(currentTask.getCategory())) {
				Long parentTaskId = WfUtils.isNotEmpty(currentTask.getParentTaskId()) ? currentTask.getParentTaskId()
						: currentTask.getId();
				List<TaskEntity> taskEntities = commandContext.getTaskEntityManager()
						.findTasksByParentTaskId(parentTaskId);
				if (taskEntities == null || taskEntities.isEmpty()) {
					isRejectBackToNode = false;
				} else if (taskEntities != null && !taskEntities.isEmpty()
						&& !"dismissed".equals(taskEntities.get(0).getHandleState())) {
					isRejectBackToNode = false;
				}
			} else if (currentTask != null && !"dismissed".equals(currentTask.getHandleState())) {
				isRejectBackToNode = false;
			}
		}
		return isRejectBackToNode;
	}

	/**
	 * The ALLOWREJECTANDGOBACK variable, when present, overrides the reject node's own setting. A
	 * plain "UserTask" that returns rejected work is enabled unless the option is allowed but no
	 * reject-back-to-node is in progress. Any other node is enabled only if the option is allowed,
	 * a reject-back-to-node is in progress, and both nodes have identical fork structures.
	 */
	private Boolean isEnableRejectBack(UserTask userTask, AuditTask rejectBackNode,
			Map<String, NodeForkJoinModel> forkJoinModels, boolean isRejectBackToNode,
			ExecutionEntity executionEntity) {
		String currentNodeId = userTask.getId();
		String rejectNodeId = rejectBackNode.getId();
		Object alloReject = executionEntity.getVariable(VariableConstants.ALLOWREJECTANDGOBACK);
		boolean allowerRejectBackToNode = alloReject == null ? rejectBackNode.isAllowRejectAndGoBack()
				: "true".equals(alloReject);
		Boolean showRejectBackToNode;
		if (userTask.getType().equals("UserTask") && userTask.isBackRejectedActivity()
				&& ((allowerRejectBackToNode && isRejectBackToNode) || !allowerRejectBackToNode)) {
			showRejectBackToNode = Boolean.TRUE;
		} else if (allowerRejectBackToNode && isRejectBackToNode && forkJoinModels.get(currentNodeId).getForkStructure()
				.equals(forkJoinModels.get(rejectNodeId).getForkStructure())) {
			showRejectBackToNode = Boolean.TRUE;
		} else {
			showRejectBackToNode = Boolean.FALSE;
		}
		return showRejectBackToNode;
	}

	/**
	 * 默认同意的执行
	 *
	 * @param userTask
	 * @param task
	 * @param execution
	 */
	public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> userIds,
			DecisionOption adapterDecision) {
		// Stops the walk here unless this is a submit node reached after earlier results, which
		// lets a submit node with several outgoing paths continue.
		setApprovalResult(userTask, userIds, userIds, adapterDecision, "byHand", execution);
		// 如果是单个节点预计算，以人工处理结束了，就停止处理【视作当前任务被处理完了】
		// 一个特殊例外，提交节点，而且往下走了多条路
		if (!this.isSubmit(userTask) || result.isEmpty())
			stopCalculator(userTask);

	}

	/**
	 * The checks run in order: no participants on a node set to skip without participants, then
	 * inner reject-back skipping, then the skip condition. The first one that applies decides the
	 * answer.
	 */
	protected boolean isSkipTask(UserTask userTask, TaskEntity task, List<Long> userIds) {
		// 如果没有设置跳过条件，还需要通计算的参与人来确定是否跳过【如果有参与人，是不允许为空参与人的，需要跳过】
		if ((userTask.getParticipant() != null && userTask.getParticipant().isSkipNodeWithoutPart())
				&& userIds.isEmpty()) {
			return true;
		}
		// 驳回回退到拆分模式，向内驳回回退|后跳过的规则与正常流转不一样:驳回回退到拆分的节点（如果有条件设置），
		// 不能使用条件来判断是否跳过，跳过会跳过整个分支的最后一个节点，导致汇聚网关无法完成；
		// 解决办法是直接走节点，后续处理在驳回回退的时候，移除掉走过的节点即可
		// 在这里判断驳回回退，向内，结束onlyEndAfterNodeX，和 跳过skipInnerAfterNodeX
		if (DynamicFlowUtil.skipRejectInnerAfterNode(task.getExecution(), userTask, false)) {
			return true;
		}
		if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
			// In "afteraudit" mode, a skip condition that uses a recorded after-audit property
			// adds an error result and stops the walk, but the condition is still evaluated and
			// returned.
			if ("afteraudit".equals(model)) {
				ConditionalRuleEntity skipCondition = userTask.getSkipCondition();
				if (skipCondition != null) {
					String expression = skipCondition.getExpression();
					if (WfUtils.isNotEmpty(expression)) {
						for (String str : afterAuditNodeSet) {
							if (expression.contains(str)) {
								logger.debug("条件表达式" + expression + "使用了后审节点的流程属性");
								final ILocaleString lString = WfUtils.getPromptWordLocaleString(
										String.format("节点“%1$s(%2$s)”跳过条件应用了后审节点的流程属性：“%3$s”。", userTask.getName(),
												userTask.getNumber(), str),
										"UserTaskPercomputator_1", "bos-wf-engine");
								addErrNodeResult(userTask, "afteraudit", lString, "");
								stopContinue();
								// Only the first matching property is reported.
								break;
							}
						}
					}
				}
			}
			// The skip condition is evaluated against this node's task.
			return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task, "percomputator-isSkipTask");
		}
		return false;
	}

	// 首节点
	private Boolean isSubmit(FlowElement userTask) {
		// True when any non-dynamic incoming flow starts at a start event; null flows and dynamic
		// flows are ignored, and non-user-task elements always give false.
		boolean first = false;
		if (!BpmnModelUtil.instanceofUserTask(userTask.getType()) || ((UserTask) userTask).getIncomingFlows() == null) {
			return first;
		}
		List<SequenceFlow> tmp = ((UserTask) userTask).getIncomingFlows();
		for (SequenceFlow seq : tmp) {
			// 跳过所有的动态连线定义
			if (seq == null || seq.isDynamic()) {
				continue;
			}
			// 来源为开始事件的非动态连线
			if (seq.getSourceFlowElement() instanceof StartEvent) {
				first = true;
				break;
			}

		}
		return first;
	}

	/**
	 * 获取通过的决策项
	 *
	 * @param userTask
	 * @return
	 */
	protected DecisionOption getApproveDecision(UserTask userTask) {
		List<DecisionOption> options = userTask.getDecisionOptions();
		// An empty option list yields null.
		if (options.isEmpty()) {
			return null;
		} else {
			// 这里后面采用优先级过滤方式处理
			return options.get(0);
		}
	}

	/**
	 * 记录后审节点配置的非人工的流程属性，用于部分提交时判断
	 */
	private void recordAfterAuditNodeSet(FlowNode auditTask, TaskEntity task, List<Long> participants,
			ExecutionEntity execution) {
		// Collects these properties only in "afteraudit" mode, and only for audit tasks that are
		// not YunzhijiaTask.
		if (!"afteraudit".equals(model))
			return;
		if (auditTask instanceof AuditTask && !(auditTask instanceof YunzhijiaTask)) {
			// Requires exactly one distinct participant; duplicates of one user still count as
			// one, so [7, 7] qualifies.
			if (participants == null || new HashSet<Long>(participants).size() != 1)
				return;
			// A 0L entry in keyAuditorSet matches any single participant.
			if (keyAuditorSet.contains(0L) || keyAuditorSet.contains(participants.get(0))) {
				// For process number P1 and node N2 this gives the prefix "proc.P1_N2", and four
				// property names such as "proc.P1_N2AuditNumber" are added.
				String pre = String.format("proc.%s_%s", process.getNumber(), auditTask.getNumber());
				afterAuditNodeSet.add(pre + "AuditNumber");
				afterAuditNodeSet.add(pre + "Comment");
				afterAuditNodeSet.add(pre + "ExecutionType");
				afterAuditNodeSet.add(pre + "Assignee");
			}

		}

	}

}
