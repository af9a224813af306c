/*
 * Predicts, when a process is about to start, which nodes the document will reach next and which
 * users each one is assigned to, without running the process. execute prepares the command context
 * and then either returns the reject-target node (for a dismissed task whose node uses back-reject
 * positioning) or walks outgoing sequence flows recursively from currentNode through
 * getNextUseableUserTaskNodes. During the walk, skipped and auto-audited nodes are written into
 * the inherited agree-person, audit-number and execution-type maps, and the walk continues past
 * them. Nodes that need a person end their branch and are collected. Conditions are evaluated on a
 * BusinessModelVariableScope over the model after macros are replaced from those maps, so the
 * order of visits changes what later conditions see. getUsersFormatData finally pairs each
 * collected node with its recorded users.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Reuses the parent command's state maps and helpers, supplies the model as the variable context,
 * and overrides the traversal and its condition checks.
 */
public class GetNextUseableUserTaskNodeForProcessStartCmd extends GetNextUseableUserTaskNodeCmd
		implements Command<List<Map<String, Object>>>, Serializable {
	private static final long serialVersionUID = 2486837981335247483L;

	private final Log log = LogFactory.getLog(this.getClass());

	/**
	 * 模型,作为流程变量计算的上下文
	 */
	protected DynamicObject model;

	private static final String GETNEXTUSEABLEUSERTASKNODEFORPROCESSSTARTCMD_1 = "GetNextUseableUserTaskNodeForProcessStartCmd_1";

	/**
	 * The parent receives userTask and variables, with null for its two middle arguments; task may
	 * be null, and when it is a dismissed TaskEntity execute takes the reject-location path.
	 */
	public GetNextUseableUserTaskNodeForProcessStartCmd(UserTask userTask, Map<String, Object> variables,
			DynamicObject model, BpmnModel bpmnModel, TaskInfo task) {
		super(userTask, null, null, variables);
		this.taskInfo = task;
		this.model = model;
		this.bpmnModel = bpmnModel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> list = new ArrayList<>();
		//表明是预计算 。
		commandContext.setGetNextNodeCmd(true);
		// Registers the model as the context's parsed business object so that code reading from
		// the command context evaluates against the same data as variableScope.
		commandContext.setParsedBusinessObject(model);
		process = bpmnModel.getMainProcess();
		participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
		// The start node counts as handled by hand, and its id becomes lastNodId so that its
		// recorded assignee can be looked up as lastAssign.
		if (null != currentNode) {
			lastNodId = currentNode.getId();
			nodeIdMapExecutionType.put(currentNode.getId(), "byHand");
		}
		if (WfUtils.isNotEmpty(lastNodId)) {
			// lastAssign is passed to every macro expansion in ConditionUtil as the previous
			// assignee.
			lastAssign = nodeIdMapAgreePersonId.get(lastNodId);
		}

		List<FlowNode> finalUserTaskNodes = new ArrayList<>();
		// A single scope over the model is shared by the whole walk, so every condition sees the
		// same business data.
		VariableScope variableScope = new BusinessModelVariableScope(model);

		boolean isBackRejectedActivity = false;
		// taskInfo is cast to TaskEntity, so any non-null value must be one; a handle state of
		// "dismissed" is the only case checked here.
		if (null != taskInfo) {
			TaskEntity task = (TaskEntity) taskInfo;
			if ("dismissed".equals(task.getHandleState())) {
				UserTask ut = (UserTask) process.getFlowElement(task.getTaskDefinitionKey());
				// Only when the dismissed node has back-reject positioning is the result the
				// single node from getRejectNodeId, with no traversal; the null user list makes
				// addNode resolve that node's participants.
				if (ut.isBackRejectedActivity()) {
					isBackRejectedActivity = true;
					// 如果是驳回且驳回定位
					TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
					String nodeId = taskHelper.getRejectNodeId(task.getProcessInstanceId(), task.getExecution().getCurrentActInstId());
					addNode(finalUserTaskNodes, (FlowNode) process.getFlowElement(nodeId), null);
				}
			}
		}
		if (!isBackRejectedActivity) {
			finalUserTaskNodes = getNextUseableUserTaskNodes(currentNode, variableScope, finalUserTaskNodes);
		}

		log.debug("GetNextUseableUserTaskNodeForProcessStartCmd -- nodeIdMapAgreePersonId: " + nodeIdMapAgreePersonId);

		// With no collected nodes this returns an empty list, not null.
		list = getUsersFormatData(finalUserTaskNodes, commandContext);

		return list;
	}

	/**
	 * Depth-first walk that appends stopping nodes to nodes and returns the same list; recursive
	 * calls write into it directly, so their return values are not used.
	 */
	@SuppressWarnings("unchecked")
	protected List<FlowNode> getNextUseableUserTaskNodes(FlowNode flowNode, VariableScope variableScope,
			List<FlowNode> nodes) {
		AuditTask auditTask = null;
		// Join handling for any node but the start: when it waits for all arrivals and more than
		// one incoming flow is not dynamic, the walk stops and the join itself is returned.
		// Example: three incoming flows with one dynamic gives a count of 2, so the branch ends
		// here.
		if (flowNode != currentNode && flowNode.getIncomingFlows().size() > 1) {
			if (isEnterWhenAllArrive(flowNode)) {
				int dynamics = 0;
				for (SequenceFlow s : flowNode.getIncomingFlows()) {
					if (!s.isDynamic()) {
						dynamics++;
					}
				}
				if (dynamics > 1) {
					nodes.add(flowNode);
					return nodes;
				}
			}
		}
		// More than one matching outgoing flow is allowed only on a fork whose out setting is
		// "leavewhenallmeet"; a null or false fork with two matching flows throws with the node
		// id.
		List<SequenceFlow> sequenceFlows = getNodeOutgoingSequences(flowNode, variableScope);
		if ((sequenceFlows.size() > 1)
				&& ((flowNode.getFork() == null) || (!flowNode.getFork() || !"leavewhenallmeet".equals(flowNode.getOutSet())))) {
			throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), new Object[] { flowNode.getId() });
		}
		for (SequenceFlow s : sequenceFlows) {
			String nextNodeId = s.getTargetRef();
			super.filterNodeIdMapAgreePersonId(nextNodeId);
			FlowNode nextFlowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, nextNodeId, false);
			try {
				// A null lookup result fails inside the try and is rewrapped by the catch below.
				switch (nextFlowNode.getType()) {
				// Automatic nodes never stop a branch: each is marked byAuto and the walk goes on
				// through its outgoing flows.
				case "AutoTask":
					nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
					getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
					break;
				case "WaitTask":
				case "NotifyTask":
				case "SSCImageUpload":
				case "SSCImageUploadNew":
					nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
					getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
					break;
				// Checks run in a fixed order: empty participants with skip-when-empty, skip
				// condition, starter equals auditor, auto-audit condition, repeat-approval rule,
				// then process mode. The first one that matches decides the node.
				case "AuditTask": {
					auditTask = (AuditTask) nextFlowNode;
					List<Long> userIds = null;
					ParticipatantModel pm = auditTask.getParticipant();

					// Empty strings in the person and number maps and "skip" as the execution type
					// are how a skipped node is recorded for later condition macros.
					if (pm != null && pm.isSkipNodeWithoutPart()) {
						userIds = getUidsForCurrentNode(pm, variableScope);
						if (WfUtils.isEmptyForCollection(userIds)) {
							nodeIdMapAgreePersonId.put(auditTask.getId(), "");
							nodeIdMapAuditNumber.put(auditTask.getId(), "");
							nodeIdMapExecutionType.put(auditTask.getId(), "skip");
							getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
							// This break leaves the switch, so none of the later checks run for a
							// skipped node.
							break;
						}
					}

					if (isSkipTask(auditTask, variableScope)) {
						nodeIdMapAgreePersonId.put(auditTask.getId(), "");
						nodeIdMapAuditNumber.put(auditTask.getId(), "");
						nodeIdMapExecutionType.put(auditTask.getId(), "skip");
						getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
					} else if (isStarterSameAsAuditor(pm, variableScope, auditTask, null)) {
						DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
						if (defaultDecision == null) {
							throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] { auditTask.getId() });
						}
						addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, defaultDecision.getAuditType(), defaultDecision.getNumber(),
								variableScope);
					} else if (isAutoAuditTask(auditTask, variableScope)) {
						// The audit type comes from the parent's helper and the decision number
						// from the auto-audit setting for a match.
						String nextFlowNodeAuditType = super.getAutoAuditAuditType(auditTask);
						String auditNumber = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
						addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, nextFlowNodeAuditType, auditNumber, variableScope);
					} else {
						// 节点有参与者并且设置了重复审批规则为“跳过”
						if (auditTask.isRepeaterbtn() && "skip".equals(auditTask.getRepeaterModel())) {
							userIds = getUidsForCurrentNode(pm, variableScope);
							// The repeat rule applies only to exactly one resolved approver; with
							// none or several, the node stops the branch and keeps those ids.
							if (userIds == null || userIds.size() != 1) {
								addNode(nodes, nextFlowNode, userIds);
							} else {
								// Values hold joined id strings, so an entry such as "1001，1002"
								// does not match a single approver "1001"; only single-person
								// entries can cause a skip.
								Collection<String> values = nodeIdMapAgreePersonId.values();
								// Skips when this approver already appears on the computed path.
								if (values.contains(userIds.get(0).toString())) {
									nodeIdMapAgreePersonId.put(auditTask.getId(), "");
									nodeIdMapAuditNumber.put(auditTask.getId(), "");
									nodeIdMapExecutionType.put(auditTask.getId(), "skip");
									getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
								} else {
									addNode(nodes, nextFlowNode, userIds);//下一个节点有审批人，不是跳过或自动审批
								}
							}
						} else if (auditTask.isRepeaterbtn() && "auto".equals(auditTask.getRepeaterModel())) {//节点存在审批人，并且设置了重复审批方式“自动审批”
							userIds = getUidsForCurrentNode(pm, variableScope);//获取下一个节点的审批人
							if (userIds == null || userIds.size() != 1) {
								addNode(nodes, nextFlowNode, userIds);//判断节点的审批人不符合要求，则加入节点，不做处理。
							} else {
								String partic = userIds.get(0).toString();//如果节点的审批人符合要求
								String repeaterKey = "";//从本次计算的完整路径中，找出与其审批人相同的上一节点的key。
								String personIdInMap = null;
								// Takes the first entry, in the map's iteration order, whose
								// recorded person equals this approver; its key supplies the
								// decision to copy.
								if (null != nodeIdMapAgreePersonId) {
									Set<Map.Entry<String, String>> entrySet = nodeIdMapAgreePersonId.entrySet();
									if (null != entrySet) {
										Iterator<Map.Entry<String, String>> entrySetIte = entrySet.iterator();
										if (null != entrySetIte) {
											Map.Entry<String, String> entry = null;
											while (entrySetIte.hasNext()) {
												entry = entrySetIte.next();
												if (null != entry) {
													personIdInMap = entry.getValue();
													if (personIdInMap.equals(partic)) {
														// lastNodId moves to this node, so later lookups
														// through it refer to the auto-approved node.
														lastNodId = auditTask.getId();//上一个自动审批的节点等于当前节点id
														repeaterKey = entry.getKey();//把相同的节点key保存
														break;//匹配到之后直接跳出。
													}
												}
											}
										}
									}
								}
								if (WfUtils.isNotEmpty(repeaterKey)) {//如果找到了与当前审批人相同的节点key
									nodeIdMapAgreePersonId.put(auditTask.getId(), partic);//节点的审批人更新为当前审批人
									// Recording the approver and setting lastAssign lets later
									// conditions treat this node as approved by that person.
									lastAssign = partic;
									String nextFlowNodeAuditType = "approve";//自动审批使用的审批类型
									// Reuses the audit number recorded for the matched earlier
									// node, mapped through the "approve" audit type, so
									// conditions downstream see the same decision.
									nodeIdMapAuditNumber.put(auditTask.getId(),
											getDecisionNumber(auditTask, nextFlowNodeAuditType, nodeIdMapAuditNumber.get(repeaterKey)));//节点的审批是否同意等于重复审批的顺序节点的审批状态。
									nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");//节点的执行类型为自动执行。
									getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
								} else {
									// No earlier node with this approver, so the node needs a
									// person and ends the branch.
									addNode(nodes, nextFlowNode, userIds);
								}
							}
						} else if ("skip".equals(process.getProcessMode())) {//如果流程模式为“跳过”
							userIds = getUidsForCurrentNode(pm, variableScope);//获取下一个节点的审批人
							// Only the first resolved id is compared with the current request
							// user. Example: ids [1001, 1002] with current user "1001" skips the
							// node when the configuration allows it.
							boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);//获取是否允许重复审批配置
							if (userIds != null && CollectionUtil.isNotEmpty(userIds) && allowRepeaters//如果审批人有数据。并且审批人=当前用户
									&& RequestContext.get().getUserId().equals(userIds.get(0) + "")) {
								nodeIdMapAgreePersonId.put(auditTask.getId(), "");
								nodeIdMapAuditNumber.put(auditTask.getId(), "");
								nodeIdMapExecutionType.put(auditTask.getId(), "skip");
								// auditTask is the same object as nextFlowNode, so the walk
								// continues from this node's outgoing flows.
								getNextUseableUserTaskNodes(auditTask, variableScope, nodes);
							} else {
								addNode(nodes, nextFlowNode, userIds);
							}
						} else if ("auto".equals(process.getProcessMode())) {//如果当前为“自动模式”
							userIds = getUidsForCurrentNode(pm, variableScope);
							boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
							if (userIds != null && CollectionUtil.isNotEmpty(userIds) && allowRepeaters
									&& RequestContext.get().getUserId().equals(userIds.get(0) + "")) {//如果审批人有数据。并且审批人=当前用户
								// Unlike the skip mode, the current user is recorded as the
								// approver, with the decision number mapped from "approve", so
								// later conditions see an approval.
								nodeIdMapAgreePersonId.put(auditTask.getId(), userIds.get(0) + "");
								String defaultAuditType = "approve";
								nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
								nodeIdMapAuditNumber.put(auditTask.getId(), getDecisionNumber(auditTask, defaultAuditType, null));
								getNextUseableUserTaskNodes(auditTask, variableScope, nodes);
							} else {
								addNode(nodes, nextFlowNode, userIds);
							}
						} else {
							// userIds is still null unless the skip-when-empty check filled it, in
							// which case addNode resolves the participants itself.
							addNode(nodes, nextFlowNode, userIds);
						}
					}

					break;
				}
				case "UserTask":

					UserTask userTask = (UserTask) nextFlowNode;
					if (isSkipTask(userTask, variableScope)) {
						nodeIdMapAgreePersonId.put(userTask.getId(), "");
						nodeIdMapAuditNumber.put(userTask.getId(), "");
						nodeIdMapExecutionType.put(userTask.getId(), "skip");
						// This recursion uses the scope returned by getNodeTask for the node, not
						// the model scope used elsewhere in the walk.
						getNextUseableUserTaskNodes(nextFlowNode, super.getNodeTask(nextFlowNode), nodes);
					} else {
						// The two-argument addNode passes an empty list, so no participant lookup
						// runs and no user entry is recorded.
						addNode(nodes, nextFlowNode);
					}
					break;
				case "YunzhijiaTask":
					YunzhijiaTask yzjTask = (YunzhijiaTask) nextFlowNode;
					if (isSkipTask(yzjTask, variableScope)) {
						nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
						nodeIdMapAuditNumber.put(yzjTask.getId(), "");
						nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
						getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
					} else {
						// The default decision is looked up before the starter check because the
						// collaborative voting rules need its audit type; it is null-checked only
						// once that check succeeds.
						DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
						if (isStarterSameAsAuditor(yzjTask.getParticipant(), variableScope, yzjTask, defaultDecision)) {
							if (defaultDecision == null) {
								throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] { yzjTask.getId() });
							}

							addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, yzjTask, defaultDecision.getAuditType(), defaultDecision.getNumber(),
									variableScope);
						} else {
							List<Long> userIds = null;
							ParticipatantModel pm = yzjTask.getParticipant();

							// Checked after the starter rule, unlike AuditTask, so a starter match
							// wins even when the node has no participants.
							if (pm != null && pm.isSkipNodeWithoutPart()) {
								userIds = getUidsForCurrentNode(pm, variableScope);
								if (WfUtils.isEmptyForCollection(userIds)) {
									nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
									nodeIdMapAuditNumber.put(yzjTask.getId(), "");
									nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
									getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
									break;
								}
							}

							addNode(nodes, nextFlowNode);
						}
					}
					break;
				// An end event ends the branch and is added only once, however many paths reach
				// it.
				case "EndNoneEvent":
					if (!nodes.contains(nextFlowNode)) {
						nodes.add(nextFlowNode);
					}
					break;
				// This node type is neither collected nor walked through, so the branch ends with
				// no result node.
				case "SSCApprove":
					break;
				default:
					// Other node types stop the branch; the empty user list means nothing is
					// recorded for them.
					addNode(nodes, nextFlowNode);
					break;
				}
			} catch (Exception e) {
				throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”节点预计算出现错误，请联系管理员。可能原因：条件表达式不支持流程相关变量计算。",
						"GetNextUseableUserTaskNodeForProcessStartCmd_1", "bos-wf-engine", new Object[0]), nextFlowNode.getName()));
			}
		}
		return nodes;
	}

	/**
	 * Returns null when there is no participant model or its participant list is empty; otherwise
	 * the participant calculator resolves the users for the business key and scope.
	 */
	private List<Long> getUidsForCurrentNode(ParticipatantModel participatantModel, VariableScope variableScope) {
		List<Long> userIds = null;
		if (participatantModel != null) {
			List<ParticipantModelEntityImpl> participants = participatantModel.getParticipant();
			if (WfUtils.isNotEmptyForCollection(participants)) {
				String businessKey = null;
				if (variableScope instanceof IBusinessModel) {
					businessKey = ((IBusinessModel) variableScope).getBusinessKey();

					// businessKey为0时按空处理
					if (WfUtils.isNotEmpty(businessKey) && "0".equalsIgnoreCase(businessKey)) {
						businessKey = null;
					}
				}

				userIds = participantCalculator.getUserIds(businessKey, variableScope, participants);
			}
		}
		return userIds;
	}

	/**
	 * Each entry maps "nextNode" to the node and "users" to its recorded string: joined ids, ""
	 * for skipped nodes, or null if nothing was recorded.
	 */
	private List<Map<String, Object>> getUsersFormatData(List<FlowNode> finalUserTaskNodes,
			CommandContext commandContext) {
		List<Map<String, Object>> list = null;
		if (WfUtils.isNotEmptyForCollection(finalUserTaskNodes)) {
			list = new ArrayList<>(finalUserTaskNodes.size());

			for (FlowNode flowNode : finalUserTaskNodes) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("nextNode", flowNode);
				map.put("users", nodeIdMapAgreePersonId.get(flowNode.getId()));

				log.debug("GetNextUseableUserTaskNodeForProcessStartCmd -- getUsersFormatData -- map -- nextNodeId: " + flowNode.getId() + "，users："
						+ nodeIdMapAgreePersonId.get(flowNode.getId()));
				list.add(map);
			}
		} else {
			list = new ArrayList<>(1);
		}
		return list;
	}

	/**
	 * Chooses the outgoing flows to follow. The node must be an Activity because of the cast,
	 * dynamic flows are ignored, and the default flow is used only when no other flow qualifies.
	 */
	protected List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope) {
		List<SequenceFlow> sequenceFlows = new ArrayList<>();

		String defaultSequenceFlowId = ((Activity) flowNode).getDefaultFlow();
		SequenceFlow defaultSequenceFlow = null;

		String conditionRuleExpression = null;
		try {
			for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
				if (sequenceFlow.isDynamic()) {
					continue;
				}
				String expression = "";
				// The original expression has priority; the condition expression is used only when
				// it is empty.
				conditionRuleExpression = sequenceFlow.getOrignalExpression();

				if (WfUtils.isEmpty(conditionRuleExpression)) {
					conditionRuleExpression = sequenceFlow.getConditionExpression();
				}
				//条件里的审批是否同意不做预计算。
				if (WfUtils.isNotEmpty(conditionRuleExpression) && !conditionRuleExpression.contains("auditNumber")) {
					expression = ConditionUtil.handleMacroForCalculateNextNode(conditionRuleExpression, nodeIdMapAuditNumber,
							nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope);
				}
				
				if (WfUtils.isNotEmpty(expression) && expression.contains("proc")) {
					throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”节点预计算出现错误，请联系管理员。可能原因：条件表达式不支持流程相关变量计算。",
							"GetNextUseableUserTaskNodeForProcessStartCmd_1", "bos-wf-engine", new Object[0]), sequenceFlow.getId()));
				}
				// A non-default flow is taken when its expanded condition is true. Example: flow A
				// false and default flow B gives [B]; flow A true gives [A] and B is dropped.
				if (WfUtils.isNotEmpty(expression) && ConditionUtil.hasTrueCondition(expression, variableScope, null)
						&& ((defaultSequenceFlowId == null) || (!defaultSequenceFlowId.equals(sequenceFlow.getId())))) {
					sequenceFlows.add(sequenceFlow);
				}
				// defaultSequenceFlowId不为空，且sequenceFlowId等于defaultSequenceFlowId
				else if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
					defaultSequenceFlow = sequenceFlow;
				} else if (WfUtils.isEmpty(expression)) {
					sequenceFlows.add(sequenceFlow);
				}
			}
		} catch (Exception e) {
			// Logged here, then rethrown unchanged to the caller.
			log.warn(e.getMessage());
			throw e;
		}

		if (sequenceFlows.size() <= 0 && defaultSequenceFlow != null) {
			sequenceFlows.add(defaultSequenceFlow);
		}
		return sequenceFlows;
	}

	/**
	 * 判断节点是否满足跳过条件，跳过条件为插件时不做预计算
	 */
	private boolean isSkipTask(UserTask userTask, VariableScope variableScope) {
		if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
			if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
				log.debug(userTask.getId() + "节点预计算不支持插件 ！");
				return false;
			}
			// The raw expression is rejected if it contains "proc", before any macros are
			// expanded.
			String expression = userTask.getSkipCondition().getExpression();
			if (WfUtils.isNotEmpty(expression) && expression.contains("proc")) {
				throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”节点预计算出现错误，请联系管理员。可能原因：条件表达式不支持流程相关变量计算。",
						"GetNextUseableUserTaskNodeForProcessStartCmd_1", "bos-wf-engine", new Object[0]), userTask.getName()));
			}
			// Macros are filled from the current path maps and lastAssign before evaluation, so
			// the result depends on the nodes already visited.
			String expression2 = ConditionUtil.handleMacroForCalculateNextNode(userTask.getSkipCondition().getExpression(),
					nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope);
			if (ConditionUtil.hasTrueCondition(expression2, variableScope, null)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when auto-audit on match is enabled, the condition has an expression, a decision
	 * for a match is set, a scope is given and the expanded expression is true.
	 */
	protected boolean isAutoAuditTask(AuditTask auditTask, VariableScope variableScope) {
		// 按自动审批条件表达式判断
		if (isAutoAuditWhenMatch(auditTask) && isAutoAuditConditionExpressionNotEmpty(auditTask)
				&& WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
			if (variableScope == null) {
				return false;
			}
			String expression = auditTask.getAutoAudit().getAutoAuditCondition().getExpression();
			if (WfUtils.isNotEmpty(expression) && expression.contains("proc")) {
				throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”节点预计算出现错误，请联系管理员。可能原因：条件表达式不支持流程相关变量计算。",
						"GetNextUseableUserTaskNodeForProcessStartCmd_1", "bos-wf-engine", new Object[0]), auditTask.getName()));
			}
			String expression2 = ConditionUtil.handleMacroForCalculateNextNode(auditTask.getAutoAudit().getAutoAuditCondition().getExpression(),
					nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope);
			if (ConditionUtil.hasTrueCondition(expression2, variableScope, null)) {
				return true;
			}
		}
		// 自动审批条件为插件时不做预计算
		if (isAutoAuditWhenMatch(auditTask) && auditTask.getAutoAudit().getAutoAuditCondition() != null && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
			log.debug(auditTask.getId() + "节点预计算不支持插件 ！");
			return false;
		}

		return false;
	}

	private boolean isAutoAuditWhenMatch(AuditTask auditTask) {
		return auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch();
	}
	/**
	 * Assumes getAutoAudit is non-null; the caller checks isAutoAuditWhenMatch first and &&
	 * short-circuits.
	 */
	private boolean isAutoAuditConditionExpressionNotEmpty(AuditTask auditTask) {
		return auditTask.getAutoAudit().getAutoAuditCondition() != null && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression());
	}

	/**
	 * Records the node as auto-audited with auditNumber, then branches on the audit type:
	 * "terminate" adds the process's first EndEvent (there must be at least one), a dynamic reject
	 * adds the chosen reject targets, and any other type walks on from nextFlowNode.
	 */
	protected void addNodesWhenAutoAudit(FlowNode flowNode, List<FlowNode> nodes, FlowNode nextFlowNode, AuditTask auditTask, String nextFlowNodeAuditType,
			String auditNumber, VariableScope variableScope) {
		nodeIdMapAgreePersonId.put(auditTask.getId(), "");
		nodeIdMapAuditNumber.put(auditTask.getId(), auditNumber);
		nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
		if ("terminate".equals(nextFlowNodeAuditType)) {
			List<EndEvent> ends = process.findFlowElementsOfType(EndEvent.class);
			nodes.add(ends.get(0));
		} else if (super.isDynamicReject(nextFlowNodeAuditType, auditTask)) {
			List<DecisionOption> options = auditTask.getDecisionOptions();
			// Only the option whose number equals auditNumber is used, and the loop ends after it.
			for (DecisionOption d : options) {
				if (auditNumber.equals(d.getNumber())) {
					List<SelectNodesModel> rejectOptions = d.getRejectOptions();
					SelectNodesModel map = null;
					if (rejectOptions != null) {
						// Reject targets are read from last to first. A target is handled only if
						// it is not yet collected and not a node skipped for lack of participants,
						// and then it is skipped, auto-audited or added as a reject stop.
						for (int i = rejectOptions.size() - 1; i >= 0; i--) {
							map = rejectOptions.get(i);
							UserTask userTask = process.findFlowElementsOfTypeAndId(UserTask.class, map.getItemId(), false);
							if (!nodes.contains(userTask) && !hasNotParticipant(userTask, variableScope)) {
								if (isSkipTask(userTask, variableScope)) {
									nodeIdMapAgreePersonId.put(userTask.getId(), "");
									nodeIdMapAuditNumber.put(userTask.getId(), "");
									nodeIdMapExecutionType.put(userTask.getId(), "skip");
									getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), nodes);
								} else if (userTask instanceof AuditTask && isAutoAuditTask((AuditTask) userTask, variableScope)) {
									nodeIdMapAgreePersonId.put(userTask.getId(), "");
									String autoAuditType = getAutoAuditAuditType((AuditTask) userTask);

									nodeIdMapAuditNumber.put(userTask.getId(), super.getDecisionNumber(userTask, autoAuditType, null));
									nodeIdMapExecutionType.put(userTask.getId(), "byAuto");

									getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), nodes);
								} else {
									super.addNodes("reject", nodes, userTask);
								}
							}
						}
					}
					break;
				}
			}
		} else {
			getNextUseableUserTaskNodes(nextFlowNode, variableScope, nodes);
		}
	}

	/**
	 * Applies only when the process enables auto-audit for the same person. The starter must be
	 * among the resolved users, and collaborative tasks must also pass their voting rule with the
	 * given decision.
	 */
	public boolean isStarterSameAsAuditor(ParticipatantModel participatantModel, VariableScope variableScope, FlowElement element, DecisionOption decision) {
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			List<Long> userIds = getUidsForCurrentNode(participatantModel, variableScope);
			if (WfUtils.isEmptyForCollection(userIds)) {
				return false;
			}
			Long starterId = getStarterIdFromProcess(variableScope);
			if (null != userIds && userIds.contains(starterId)) {
				if ("YunzhijiaTask".equals(element.getType())) {
					return isStarterSameAsAuditorForYzj((YunzhijiaTask) element, decision, userIds.size());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Example for vote on proportion with 4 users: the starter's share is 100 / 4 = 25, so a vote
	 * percentage of 20 auto-approves and 30 does not. All-vote needs a single user and an approve
	 * decision; veto needs a reject decision; pass-by-one needs approve.
	 */
	private boolean isStarterSameAsAuditorForYzj(YunzhijiaTask yzjTask, DecisionOption decision, int userIdSize) {
		String businessModel = yzjTask.getBusinessModel();
		switch (businessModel) {
		case YunzhijiaTask.ALL_VOTE:
			if (userIdSize == 1 && "approve".equals(decision.getAuditType())) {
				return true;
			}
			break;
		case YunzhijiaTask.ONE_VOTE_VETO:
			if ("reject".equals(decision.getAuditType())) {
				return true;
			}
			break;
		case YunzhijiaTask.PASS_BY_ONE:
			if ("approve".equals(decision.getAuditType())) {
				return true;
			}
			break;
		case YunzhijiaTask.VOTE_ON_PROPORTION:
			if ("approve".equals(decision.getAuditType())) {
				if ((100 / Double.parseDouble(String.valueOf(userIdSize))) >= yzjTask.getVotePercentage()) {
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	private Long getStarterIdFromProcess(VariableScope variableScope) {
		List<Variable> processVariables = process.getVariables();

		Long bizApplier = null;
		String express = null;
		Expression expression = null;
		Object defaultValue = null;
		if (WfUtils.isNotEmptyForCollection(processVariables)) {
			// Every variable's default value expression is evaluated, not only bizApplier's, so a
			// failing expression on any variable throws here.
			for (Variable variable : processVariables) {
				if (null != variable) {
					express = (String) variable.getDefaultValue();
					expression = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(express);
					defaultValue = expression.getValue(variableScope);
					if ("bizApplier".equals(variable.getName())) {
						if (WfUtils.isNotEmptyString(defaultValue)) {
							try {
								// A value that is not a Long only logs the cast failure, leaving
								// bizApplier as before.
								bizApplier = (Long) defaultValue;
							} catch (Exception e) {
								log.error(WfUtils.getExceptionStacktrace(e));
							}
						}
					}
				}
			}
		}
		// With no usable bizApplier value, the current request user counts as the starter.
		if (null == bizApplier) {
			bizApplier = Long.valueOf(RequestContext.get().getUserId());
		}
		return bizApplier;
	}

	/**
	 * True only when the node resolves no users and is set to skip when it has none; a null node
	 * gives false.
	 */
	protected boolean hasNotParticipant(UserTask flowNode, VariableScope variableScope) {
		if (null != flowNode) {
			List<Long> userIds = getUidsForCurrentNode(flowNode.getParticipant(), variableScope);
			if (null == userIds || userIds.size() <= 0) {
				if (null != flowNode.getParticipant() && flowNode.getParticipant().isSkipNodeWithoutPart()) {
					return true;
				}
			}
		}
		return false;
	}

	protected void addNode(List<FlowNode> nodes, FlowNode nextFlowNode, List<Long> userIds) {
		// A node is added once, but its user entry below can still be written on a later call.
		if (!nodes.contains(nextFlowNode)) {
			nodes.add(nextFlowNode);
		}
		String nodeId = null;
		// For user-task types a null list triggers a participant lookup with a fresh scope over
		// the model; an empty list does not.
		if (null != nextFlowNode && BpmnModelUtil.instanceofUserTask(nextFlowNode.getType())) {
			UserTask userTask = (UserTask) nextFlowNode;
			if (null != userTask) {
				nodeId = userTask.getId();
				if (null == userIds) {
					ParticipatantModel pm = userTask.getParticipant();
					VariableScope variableScope = new BusinessModelVariableScope(model);
					userIds = getUidsForCurrentNode(pm, variableScope);
				}
			}
		}

		// Only a non-empty list is stored, joined with the full-width comma "，". Example: [1001,
		// 1002] is stored as "1001，1002"; an empty list leaves any earlier entry in place.
		if (null != nodeId && WfUtils.isNotEmptyForCollection(userIds)) {
			String userIdsStr = WfUtils.listToString(userIds, "，");
			nodeIdMapAgreePersonId.put(nodeId, userIdsStr);
		}
	}

	/**
	 * Adds the node without resolving or recording any users.
	 */
	protected void addNode(List<FlowNode> nodes, FlowNode nextFlowNode) {
		addNode(nodes, nextFlowNode, new ArrayList<Long>());
	}

}
