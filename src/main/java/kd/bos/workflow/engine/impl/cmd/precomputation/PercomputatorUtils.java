/*
 * Static helpers (plus one instance method) used while precomputing a workflow's route before it
 * runs. They build the task a next node would create, and pick which outgoing sequence flows a
 * node would take by evaluating conditions against a variable scope. They also narrow those flows
 * on a reject inside a fork, and collect which users already approved earlier so repeat approvals
 * can be found. Per-node results live in the temp variable map of a
 * PreComputatorExecutionEntityImpl, keyed by node id. addNodeDesc writes that map, the getters
 * read it, so a node must be recorded before its assignee, execution type or audit number can be
 * read back.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * cmd工具类方法
 */
public class PercomputatorUtils {
    private static final Log logger = LogFactory.getLog(PercomputatorUtils.class);

    /**
     * 获取节点任务 1、只有节点是用户任务的情况才构造 2、其他类型任务暂时不支持
     * 
     * @param flowNode 节点
     * @param execution 流程实例
     * @return 节点任务
     */
    public static TaskEntity getNodeTask(FlowNode flowNode, ExecutionEntity execution) {
        Object behavior = flowNode.getBehavior();
        // A wrapped gateway behavior is unwrapped first, so the type checks below see the inner
        // activity behavior rather than the wrapper.
        if (behavior instanceof WarpGatewayActivityBehavior) {
            behavior = ((WarpGatewayActivityBehavior)flowNode.getBehavior()).getActivityBehavior();
        }
        // Notify behaviors are tested first, so they return null even if they would also match a
        // later type check.
        if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
            return null;
        } else if (behavior instanceof UserTaskActivityBehavior) {
            // The cast means any node whose behavior is a user-task or multi-instance behavior
            // must be a UserTask model, or a ClassCastException is thrown.
            return TaskBehaviorUtil.buildTaskEntityForNextNode(execution, (UserTask)flowNode);
        } else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior
            || behavior instanceof YunzhijiaSequentialMultiInstanceBehavior) {
            return TaskBehaviorUtil.buildTaskEntityForNextNode(execution, (UserTask)flowNode);
        }
        // Any other behavior, such as a service or gateway node, yields no task; callers must
        // handle null.
        return null;
    }

    /**
     * 计算节点的出线
     * 
     * @param flowNode 节点
     * @param variableScope 变量作用域
     * @param process 流程模型
     * @return 满足条件的出线
     */
    public static List<SequenceFlow> getNodeOutgoingSequences(final FlowNode flowNode, final VariableScope variableScope,
        kd.bos.workflow.bpmn.model.Process process) {
        // 设置变量
        String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(flowNode);
        logger.debug(String.format("获取%s的第一个统一决策项%s", flowNode.getId(), firstApproveOptNum));
        // The node's first unified decision item is set as a transient local variable with type
        // "approve", so the conditions evaluated below see the node as approved with that result
        // number. Nothing is set when the scope is null or the node has no such item.
        if ((variableScope != null) && (WfUtils.isNotEmpty(firstApproveOptNum))) {
            variableScope.setTransientVariableLocal(VariableConstants.AUDITNUMBER, firstApproveOptNum);
            variableScope.setTransientVariableLocal(VariableConstants.AUDITTYPE, "approve");
            logger.debug("设置到Scope中并使用");
        }

        List<SequenceFlow> sequenceFlows = new ArrayList<SequenceFlow>();
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        SequenceFlow defaultSequenceFlow = null;

        try {
            // Each flow falls into one case: dynamic flows are skipped, true-condition non-default
            // flows are added, and the default flow is held back. Flows without an expression go
            // by their plugin, or are added outright when there is none.
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {

                // 如果是动态选人-跳过
                if (sequenceFlow.isDynamic()) {
                    logger.debug(String.format("线%s为动态，跳过", sequenceFlow.getId()));
                    continue;
                }

                // A missing rule leaves the expression empty and sends the flow to the
                // no-expression branch. A non-empty expression that is false on a non-default flow
                // matches no branch, so that flow is dropped.
                String expression = "";
                if (sequenceFlow.getConditionalRule() != null) {
                    expression = sequenceFlow.getConditionalRule().getExpression();
                }

                // 有条件表达式且满足条件的非默认线
                if (WfUtils.isNotEmpty(expression) && ConditionUtil.hasTrueCondition(expression, variableScope, null)
                    && (defaultSequenceFlowId == null || !defaultSequenceFlowId.equals(sequenceFlow.getId()))) {
                    sequenceFlows.add(sequenceFlow);
                    logger.debug(String.format("线%s为满足条件", sequenceFlow.getId()));
                    continue;
                }

                // 默认线
                if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
                    defaultSequenceFlow = sequenceFlow;
                    logger.debug(String.format("线%s为默认线", sequenceFlow.getId()));
                    continue;
                }

                // 没有条件表达式时，判断是否有配置条件插件，如果有插件，则按插件结果判断
                if (WfUtils.isEmpty(expression)) {
                    if (sequenceFlow.getConditionalRule() != null
                        && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getPlugin())) {
                        if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope,
                            "percomputator-getOutgoingFlows")) {
                            sequenceFlows.add(sequenceFlow);
                            logger.debug(String.format("线%s为满足条件插件", sequenceFlow.getId()));
                        }
                        continue;
                    }

                    // 如果没有配置条件判断，则走出来
                    sequenceFlows.add(sequenceFlow);
                    logger.debug(String.format("线%s没有条件", sequenceFlow.getId()));
                }

            }
        } catch (Exception e) {
            // Any failure while evaluating conditions, including in a plugin, gives an empty list,
            // so the caller computes no next node. The error is logged only at debug level.
            logger.debug("预计算运算异常，异常信息：" + WfUtils.getExceptionStacktrace(e));
            // 如果计算过程异常，则不进行节点计算
            return Collections.emptyList();
        }

        // 如果有判断的线，则以判断的为准；只有没有的情况下才使用默认线
        if (sequenceFlows.isEmpty() && defaultSequenceFlow != null) {
            // Example: flows A (true) and B (default) give [A]; A false and B default give [B]; no
            // match and no default give an empty list.
            sequenceFlows.add(defaultSequenceFlow);
        }

        // 执行决策结果处理
        ExecutionEntity proinst = null;
        // The process instance is taken from a task or execution scope; any other scope, including
        // null, skips the fork-reject narrowing below.
        if (variableScope instanceof TaskEntity) {
            proinst = ((TaskEntity)variableScope).getProcessInstance();
        } else if (variableScope instanceof ExecutionEntity) {
            proinst = ((ExecutionEntity)variableScope).getProcessInstance();
        }
        if (proinst != null) {
            // Narrowing applies only to a fork node set to pass as "reject" after an inner reject.
            if (ForkJoinUtils.isForkNode(flowNode) && "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
                String forkNodeId = flowNode.getId();
                // Filtering runs only when the fork has been entered at least once (cycle > 0) and
                // a join reject key is recorded for this cycle.
                int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
                String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
                if (cycle > 0 && WfUtils.isNotEmpty(joinRejectKey)) {
                    // Every visited flow is copied into this clone before any removal, so the full
                    // list can be restored if filtering removes everything.
                    List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>();
                    SequenceFlow s;
                    String val;
                    Iterator<SequenceFlow> iter = sequenceFlows.iterator();

                    Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                    FlowNode rejectNode = (FlowNode)process.getFlowElement(joinRejectKey);
                    // When the key names a join (prefix "JOIN_") or matches no element, only
                    // branches whose recorded fork result for this cycle is "reject" are kept.
                    if (joinRejectKey.startsWith("JOIN_") || rejectNode == null) {
                        while (iter.hasNext()) {
                            s = iter.next();
                            outgoingSequenceFlowsClone.add(s);

                            val = ForkJoinUtils.getItemForkResult(forkNodeId, s.getTargetFlowElement().getId(), cycle,
                                proinst);
                            if (!"reject".equals(val)) {
                                iter.remove();
                                logger.debug(String.format("多分支驳回，移除%s", s.getId()));
                            }
                        }
                    } else {

                        // Otherwise the reject node's fork-join model must exist; branches are
                        // kept only if their target has a model with the same fork structure, and
                        // targets without a model are removed.
                        NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                        String targetStructure = rejectNodeModel.getForkStructure();
                        while (iter.hasNext()) {
                            s = iter.next();
                            outgoingSequenceFlowsClone.add(s);

                            String tmpId = s.getTargetFlowElement().getId();
                            if (models.get(tmpId) == null
                                || !targetStructure.equals(models.get(tmpId).getForkStructure())) {
                                iter.remove();
                                logger.debug(String.format("多分支驳回，移除%s", s.getId()));
                            }
                        }
                    }

                    // If narrowing removed every flow, the unfiltered list is used, so a fork
                    // never ends with no outgoing flow because of this step.
                    if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
                        sequenceFlows = outgoingSequenceFlowsClone;
                    }
                }
            }
        }

        return sequenceFlows;
    }

    /**
     * 获取重复审批信息
     * 
     * @param auditTask 当前审批节点
     * @param task 正在处理的任务
     * @param userIds 已计算出的人员
     * @param execution 共享参数
     * @return 重复审批信息
     */
    public static List<Map<String, String>> getRepeaterInfo(AuditTask auditTask, TaskEntity task, List<Long> userIds,
        ExecutionEntity execution) {
        Long procinstId = execution.getProcessInstanceId();
        boolean adjacentnodeonly = auditTask.isAdjacentnodeonly();
        List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>(0);

        // Adjacent-only mode asks only for adjacent nodes; otherwise result numbers are gathered
        // along this execution's chain.
        if (adjacentnodeonly) {
            repeaterApprovalInfo = TaskUtils.getRepeaterAdjacentNodes(userIds, procinstId, auditTask.getId());
        } else {
            repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAuditNumber(userIds, procinstId, null, execution);
        }

        // 不仅要取当前链路上的信息，还要取前置节点上活动分支的信息
        if (!adjacentnodeonly && WfUtils.isNotEmpty(execution.getProcessInstanceId())) {
            // 获取前置节点
            Set<String> repeaterInfoKeys = new HashSet<String>(32);

            // Keys like "7-X" (assignee 7, result number X) dedupe records, so a result found
            // again through a previous node's branch is not added twice.
            for (Map<String, String> t : repeaterApprovalInfo) {
                repeaterInfoKeys.add(String.format("%s-%s", t.get("assigneeId"), t.get("resultNumber")));
            }

            // Previous nodes come from the BPMN model of this execution's process definition,
            // relative to the current audit node.
            List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(
                ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), procinstId), auditTask.getId());

            // 获取流程实例上所有节点
            List<ExecutionEntity> es = Context.getCommandContext().getExecutionEntityManager()
                .findActiveExecutionsByProcessInstanceId(procinstId);

            Map<String, ExecutionEntity> esMap = new HashMap<>(16);
            for (ExecutionEntity e : es) {
                // Scope executions and executions whose activity id ends with the current node id
                // are left out. A later execution on the same activity replaces an earlier one in
                // the map.
                if (!e.isScope() && !e.getActivityId().endsWith(auditTask.getId())) {
                    esMap.put(e.getActivityId(), e);
                }
            }

            // Only previous nodes that still have an active execution are queried; their results
            // are appended when their key is new.
            for (FlowElement node : preNodes) {
                if (esMap.containsKey(node.getId())) {

                    List<Map<String, String>> tmVal =
                        TaskUtils.getRepeaterApprovalAuditNumber(userIds, procinstId, null, esMap.get(node.getId()));
                    for (Map<String, String> t : tmVal) {
                        String key = String.format("%s-%s", t.get("assigneeId"), t.get("resultNumber"));
                        if (repeaterInfoKeys.add(key)) {
                            repeaterApprovalInfo.add(t);
                        }
                    }

                }
            }

        }
        // When no stored history matched, the search falls back to the precomputed node results in
        // the temp variable map. This requires a PreComputatorExecutionEntityImpl, or the cast
        // fails.
        if (repeaterApprovalInfo.isEmpty()) {

            String currentNodeId = auditTask.getId();
            Map<String, NodeTempVariable> tempVariableMap =
                ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
            NodeTempVariable var = tempVariableMap.get(currentNodeId);
            String currentActivityId = execution.getProcessInstance().getActivityId();
            if (CollectionUtil.isNotEmpty(userIds)) {
                for (Long userId : userIds) {
                    // Each user gets a fresh queue seeded with the current node's entry. A null
                    // entry is popped and ignored, so nothing is found.
                    LinkedList<NodeTempVariable> queue = new LinkedList<>();
                    queue.add(var);
                    getTransitionRepeaterInfo(adjacentnodeonly, userId, repeaterApprovalInfo, tempVariableMap,
                        currentActivityId, queue);
                }
            }
            // Records are added to the shared list in place, so results for all users end up in
            // one list.
            return repeaterApprovalInfo;
        }

        return repeaterApprovalInfo;
    }

    /**
     * 获取重复审批信息,遍历链路获取符合条件的节点
     * 
     * @param adjacentnodeonly
     * @param userId
     * @param repeaterApprovalInfo
     * @param tempVariableMap
     * @param currentActivityId
     * @param queue
     */
    private static void getTransitionRepeaterInfo(boolean adjacentnodeonly, Long userId,
        List<Map<String, String>> repeaterApprovalInfo, Map<String, NodeTempVariable> tempVariableMap,
        String currentActivityId, LinkedList<NodeTempVariable> queue) {
        // count caps each user's walk at 50 pops, which bounds the search on cyclic or very large
        // graphs.
        int count = 0;
        // calculatedNodes holds the nodes already popped. adjancentNodeSet holds nodes matched
        // after the first pop, which are not expanded further in adjacent mode.
        Set<String> calculatedNodes = new HashSet<>();
        Set<String> adjancentNodeSet = new HashSet<>();
        while (!queue.isEmpty() && count < 50) {
            count++;
            // pop takes from the head and predecessors are added at the tail, so nodes are visited
            // breadth-first from the current node backwards.
            NodeTempVariable nodeVariable = queue.pop();
            //当前节点不为空
            if (nodeVariable != null) {
                calculatedNodes.add(nodeVariable.getNodeId());
                List<Long> assigneeIds = nodeVariable.getAssigneeId();
                // Repeat approval is considered only when the configuration for this node's
                // assignees allows it and the node has assignees.
                boolean allowRepeaters =WfConfigurationUtil.getRepeaterApprovalConfig(assigneeIds);
                //存在处理人，允许重复审批
                if (CollectionUtil.isNotEmpty(assigneeIds) && allowRepeaters) {
                    if (assigneeIds.contains(userId)) {

                    	// A user who has already rejected at the current active node is not
                    	// counted as having approved it.
                    	Boolean judgeAssigneeIsReject = judgeAssigneeIsReject(nodeVariable, userId ,currentActivityId);
                    	if (!judgeAssigneeIsReject) {
	                        Map<String, String> tmp = new HashMap<>();
	                        tmp.put("nodeId", nodeVariable.getNodeId());
	                        tmp.put("resultNumber", nodeVariable.getAuditNumber());
	                        tmp.put("assigneeId", String.valueOf(userId));
	                        // 满足条件的判定
	                        if (!adjacentnodeonly || "byHand".equals(nodeVariable.getExecutionType())) {
	                            repeaterApprovalInfo.add(tmp);
	                            // The first pop is the starting node; it is never marked adjacent,
	                            // so its predecessors are always explored.
	                            if (count != 1) {
	                                adjancentNodeSet.add(nodeVariable.getNodeId());
	                            }
	                        }
                    	}
                    }
                }

                //只取相邻节点，如果当前节点是相邻节点，则取下一个节点信息
                if (adjacentnodeonly && adjancentNodeSet.contains(nodeVariable.getNodeId())) {
                    // In adjacent mode a matched node stops the walk along that path, so only the
                    // nearest match is used.
                    continue;
                }
                // 参与人不在处理人内，获取前置节点结果
                Set<String> preNodeIds = nodeVariable.getPreNodeIds();
                // A node is marked only when popped, so the same predecessor can be queued more
                // than once before it is visited; the 50-pop limit bounds this.
                for (String i : preNodeIds) {

                    NodeTempVariable preNodeVariable = tempVariableMap.get(i);

                    if (preNodeVariable != null && !calculatedNodes.contains(preNodeVariable.getNodeId())) {
                        // Without the adjacency rule every unvisited predecessor is queued, and
                        // the walk continues through the whole chain.
                        if (!adjacentnodeonly) {
                            queue.addLast(preNodeVariable);
                        } else {
                            String executionType = preNodeVariable.getExecutionType();
                            // An automatic node without assignees is walked through. One whose
                            // assignees include the user is recorded directly, without looking
                            // further back.
                            if ("byAuto".equals(executionType)) {
                                if (preNodeVariable.getAssigneeId().isEmpty()) {
                                    queue.addLast(preNodeVariable);
                                } else if (preNodeVariable.getAssigneeId().contains(userId)) {
                                    Map<String, String> tmp = new HashMap<>();
                                    tmp.put("nodeId", preNodeVariable.getNodeId());
                                    tmp.put("resultNumber", preNodeVariable.getAuditNumber());
                                    tmp.put("assigneeId", String.valueOf(userId));
                                    repeaterApprovalInfo.add(tmp);
                                }
                            } else if ("skip".equals(executionType)) {
                                // Skipped nodes are transparent: the walk continues past them to
                                // their own predecessors.
                                queue.addLast(preNodeVariable);
                            } else {
                            	// For other types the rejection check is made on the node being
                            	// expanded, not on this predecessor. A hand-processed predecessor
                            	// that includes the user is then recorded.
                            	Boolean judgeAssigneeIsReject = judgeAssigneeIsReject(nodeVariable, userId ,currentActivityId);
                            	if (!judgeAssigneeIsReject) {
	                                if ("byHand".equals(preNodeVariable.getExecutionType())
	                                    && preNodeVariable.getAssigneeId().contains(userId)) {
	                                    Map<String, String> tmp = new HashMap<>();
	                                    tmp.put("nodeId", preNodeVariable.getNodeId());
	                                    tmp.put("resultNumber", preNodeVariable.getAuditNumber());
	                                    tmp.put("assigneeId", String.valueOf(userId));
	                                    repeaterApprovalInfo.add(tmp);
	                                }
                            	}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断处理人在当前节点是否已驳回(仅对当前活动节点做是否驳回的处理)
     * @param nodeVariable
     * @param userId
     * @param currentActivityId
     * @return  Boolean 
     */
	private static Boolean judgeAssigneeIsReject(NodeTempVariable nodeVariable, Long userId , String currentActivityId) {
		// Only a YunzhijiaTask node that is the current active activity consults stored comments.
		// Every other node returns FALSE without a lookup.
		FlowElement currentFlowElement = nodeVariable.getCurrentFlowElement();
		if (currentFlowElement instanceof YunzhijiaTask) {
			//仅仅判断当前活动节点的审批处理人
			if (nodeVariable.getNodeId().equals(currentActivityId)) {
			
				// The node's current task supplies the process instance id, so it must be set for
				// the current active node.
				Long processInstanceId = nodeVariable.getCurrentTask().getProcessInstanceId();
				CommentEntityManager commentEntityManager = Context.getProcessEngineConfiguration().getCommentEntityManager();
				List<CommentEntity> comments = commentEntityManager.findCommentsByProcessInstanceIdAndActivityId(processInstanceId, nodeVariable.getNodeId());
				if (CollectionUtil.isEmpty(comments)) {
					//没有审批意见则不是驳回
					return Boolean.FALSE;
				}
				// Any "reject" comment by this user at this activity gives TRUE, whatever other
				// comments they left.
				for (CommentEntity comment : comments) {
					String decisionType = comment.getDecisionType();
					Long assigneeId = comment.getUserId();
					if ("reject".equals(decisionType)&&userId.equals(assigneeId)) {
						//此人存在审批意见，并且驳回，则此人不能返回
						return Boolean.TRUE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
     * 获取节点处理人
     * 
     * @param nodeId 节点
     * @param execution 流程实例
     * @return 处理人
     */
    public static Object getNodeAssignee(String nodeId, ExecutionEntity execution) {
        // Outside precomputation the temp map is unavailable, so null is returned rather than
        // failing.
        if (!(execution instanceof PreComputatorExecutionEntityImpl)) {
            return null;
        }
        Map<String, NodeTempVariable> tempVariableMap =
            ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var != null) {
            // Assignee ids are returned joined with commas; an unrecorded node gives null.
            return WfUtils.listToString(var.getAssigneeId(), ",");
        }

        return null;
    }

    /**
     * 执行类型 人工 、自动、跳过
     * 
     * @param nodeId 节点
     * @param execution 流程实例
     * @return
     */
    public static Object getExecutionType(String nodeId, ExecutionEntity execution) {
        // Gives the recorded execution type of the node (hand, automatic or skip, per the method's
        // description), or null when the node or the precomputation execution is absent.
        if (!(execution instanceof PreComputatorExecutionEntityImpl)) {
            return null;
        }
        Map<String, NodeTempVariable> tempVariableMap =
            ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var != null) {
            return var.getExecutionType();
        }

        return null;
    }

    /**
     * 获取节点上家
     * 
     * @param nodeId 节点
     * @param execution 流程实例
     * @return 处理人
     */
    public static String getLastAssignee(String nodeId, ExecutionEntity execution) {
        if (!(execution instanceof PreComputatorExecutionEntityImpl)) {
            return null;
        }
        Map<String, NodeTempVariable> tempVariableMap =
            ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        // Assignees of every predecessor are joined. Each predecessor id must have an entry in the
        // map, because its assignee list is read directly.
        if (var != null && !var.getPreNodeIds().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            List<Long> userIds;
            for (String pid : var.getPreNodeIds()) {
                userIds = tempVariableMap.get(pid).getAssigneeId();
                sb.append(",").append(WfUtils.listToString(userIds, ","));
            }
            // Example: predecessors producing "1,2" and "3" build ",1,2,3", and the leading comma
            // is stripped to give "1,2,3". A lone empty result leaves just ",", so "" is returned.
            if (sb.length() > 1) {
                return sb.substring(1);
            } else {
                return "";
            }
        }

        // null means the node is unrecorded or has no predecessors, while "" means predecessors
        // exist but produced no ids.
        return null;
    }

    /**
     * 流程参与人
     * 
     * @param execution 流程实例
     * @return 流程参与人
     */
    public Object getCurrentparticipant(ExecutionEntity execution) {

        if (!(execution instanceof PreComputatorExecutionEntityImpl)) {
            return null;
        }
        // The node id comes from a transient variable. Its entry must already be recorded, since
        // the assignee list is read without a null check.
        String nodeId = (String)execution.getTransientVariable(VariableConstants.PERCOMPUTATION_CNODE);
        Map<String, NodeTempVariable> tempVariableMap =
            ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        return WfUtils.listToString(var.getAssigneeId(), ",");
    }

    /**
     * 获取节点标识对应的审批结果编号
     * 
     * @param nodeId
     * @param execution
     * @return
     */
    public static Object getNodeAuditNumber(String nodeId, ExecutionEntity execution) {
        // Returns the recorded result number, or null when the node is unrecorded or this is not a
        // precomputation execution.
        if (!(execution instanceof PreComputatorExecutionEntityImpl)) {
            return null;
        }
        Map<String, NodeTempVariable> tempVariableMap =
            ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var == null) {
            return null;
        }

        return var.getAuditNumber();
    }

    /**
     * 增加节点信息
     * 
     * @param nodeId 节点ID
     * @param auditNumber 审批意见编号
     * @param auditType 审批意见类型
     * @param assigneeId 节点处理人
     * @param executionType 节点执行类型（执行、跳过、自动）
     * @param execution 执行对象
     */
    public static void addNodeDesc(String nodeId, String auditNumber, String auditType, List<Long> assigneeId,
        String executionType, PreComputatorExecutionEntityImpl execution) {

        // An existing entry is reused, so fields this method does not set, such as predecessor
        // ids, survive. The listed fields are overwritten, so the last call for a node wins.
        Map<String, NodeTempVariable> tempVariableMap = execution.getTempVariableMap();
        NodeTempVariable var =
            tempVariableMap.containsKey(nodeId) ? tempVariableMap.get(nodeId) : new NodeTempVariable();
        var.setNodeId(nodeId);
        var.setAssigneeId(assigneeId);
        var.setAuditNumber(auditNumber);
        var.setAuditType(auditType);
        var.setExecutionType(executionType);
        tempVariableMap.put(nodeId, var);

        // Each recorded node result is logged at info level with all its fields.
        logger.info(String.format("增加%s过程结果信息assigneeId=%s,auditNumber=%s,auditType=%s,executionType=%s", nodeId, assigneeId,
            auditNumber, auditType, executionType));
    }

}
