/*
 * Builds the nodes that an add-sign step inserts into a running process: audit tasks, Yunzhijia
 * tasks and call activities, each with settings copied from the current node. It also moves
 * diagram nodes and lines downward to make room for them, and writes per-language names into each
 * language model. The static helpers read elements from newBpmnModel first and fall back to
 * dynBpmnModel, writing moved coordinates back into newBpmnModel. During one layout pass, the
 * movedNodeIds array is shared by the recursive calls and holds the ids of both nodes and lines
 * already shifted, so nothing is shifted twice. handleMulBpmnModel finishes by merging the
 * localized node names into a process instance variable.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignatureModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.BooleanUtils;

/**
 * Subclasses call the protected factory methods to build inserted nodes and the static helpers to
 * reposition the diagram around them.
 */
public abstract class AddSignAbstractProcessor extends DynProcessAbstractProcessor {

	/**
	 * Resolves the flow's target in the new model; if it is missing there, the target is a node of
	 * the dynamic model, so the method recurses along that node's outgoing flows until it reaches
	 * an element present in the new model. With several outgoing flows, the result is the one
	 * found through the last flow in the list.
	 */
	public static FlowElement getNextFlowElement(BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
			SequenceFlow outgoingFlow) {
		FlowElement flowElement;
		flowElement = newBpmnModel.getMainProcess().getFlowElement(outgoingFlow.getTargetRef());
		if (null == flowElement) {
			flowElement = dynBpmnModel.getMainProcess().getFlowElement(outgoingFlow.getTargetRef());
			// The element found in the dynamic model is cast to FlowNode, so it must be a node
			// with outgoing flows.
			List<SequenceFlow> outgoingFlows = ((FlowNode) flowElement).getOutgoingFlows();
			for (SequenceFlow sequenceFlow : outgoingFlows) {
				flowElement = getNextFlowElement(newBpmnModel, dynBpmnModel, sequenceFlow);
			}
		}
		return flowElement;
	}

	/**
	 * Mirror of getNextFlowElement that walks incoming flows toward the source; with several
	 * incoming flows, the last one in the list decides the result.
	 */
	public static FlowElement getBeforeFlowElement(BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
			SequenceFlow incomingFlow) {
		FlowElement flowElement;
		flowElement = newBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef());
		if (null == flowElement) {
			flowElement = dynBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef());
			List<SequenceFlow> incomingFlows = ((FlowNode) flowElement).getIncomingFlows();
			for (SequenceFlow sequenceFlow : incomingFlows) {
				flowElement = getBeforeFlowElement(newBpmnModel, dynBpmnModel, sequenceFlow);
			}
		}
		return flowElement;
	}

	/**
	 * 将节点整体下移，并递归下移其后续节点及相连的线
	 *
	 * @param flowElement
	 *            节点元素
	 * @param moveHeight
	 *            下移高度
	 */
	public static void adjustElementPosition(FlowElement flowElement, BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
			double moveHeight, JSONArray movedNodeIds) {
		// The id is recorded before recursing, so a path that loops back to this node stops at the
		// contains check below.
		movedNodeIds.add(flowElement.getId());
		// Coordinates are taken from the dynamic model when the new model has none, then stored
		// into the new model, so the new model ends up holding the shifted position.
		GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
		if (graphicInfo == null) {
			graphicInfo = dynBpmnModel.getGraphicInfo(flowElement.getId());
		}
		// Example: a node at Y 300 with moveHeight 120 ends at Y 420.
		graphicInfo.setY(graphicInfo.getY() + moveHeight);
		newBpmnModel.addGraphicInfo(flowElement.getId(), graphicInfo);
		if (flowElement instanceof FlowNode) {
			List<SequenceFlow> outgoingFlows = ((FlowNode) flowElement).getOutgoingFlows();
			// Lines leaving boundary events are appended to the list handled below, so branches
			// that start from an attached event shift together with the activity.
			if (flowElement instanceof Activity) {
				List<BoundaryEvent> boundaryEvents = ((Activity) flowElement).getBoundaryEvents();
				if (CollectionUtil.isNotEmpty(boundaryEvents)) {
					for (BoundaryEvent boundaryEvent : boundaryEvents) {
						List<SequenceFlow> boundaryEventOutGoings = boundaryEvent.getOutgoingFlows();
						outgoingFlows.addAll(boundaryEventOutGoings);
					}
				}
			}
			if (outgoingFlows != null && !outgoingFlows.isEmpty()) {
				for (SequenceFlow sequenceFlow : outgoingFlows) {
					// The line moves even when its target is later skipped, so the segment that
					// starts at this node follows it down.
					adjustSequenceFlowPosition(newBpmnModel, moveHeight, sequenceFlow, movedNodeIds);

					// Dynamic lines and branches that loop back upward leave their target in
					// place.
					if (!isNeedAdjustElementPostion(sequenceFlow, newBpmnModel)) {
						continue;
					}
					FlowElement nextFlowElement = newBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
					if (nextFlowElement == null) {
						nextFlowElement = dynBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
					}
					// Without this check, a node reached by two paths would move twice, and a
					// cycle would recurse forever.
					if (movedNodeIds.contains(nextFlowElement.getId())) {
						continue;
					}
					adjustElementPosition(nextFlowElement, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);
				}
			}
			// Incoming lines are shifted too, so their ends follow the node; lines already moved
			// are skipped inside adjustSequenceFlowPosition.
			List<SequenceFlow> inComingFlows = ((FlowNode) flowElement).getIncomingFlows();
			for (SequenceFlow sequenceFlow : inComingFlows) {
				adjustSequenceFlowPosition(newBpmnModel, moveHeight, sequenceFlow, movedNodeIds);
			}
		}
	}

	/**
	 * 判断是否需要调整节点的位置。排除动态网关的输出分支以及分支的后续节点的坐标调整
	 *
	 * @param sequenceFlow
	 * @return
	 */
	private static boolean isNeedAdjustElementPostion(SequenceFlow sequenceFlow, BpmnModel newBpmnModel) {
		// A dynamic line never pulls its target down.
		if (sequenceFlow.isDynamic()) {
			return false;
		}
		// A line without a condition expression always moves its target.
		if (sequenceFlow.getConditionalRule() == null || sequenceFlow.getConditionalRule().getExpression() == null
				|| sequenceFlow.isDynamic()) {
			return true;
		}
		GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getSourceRef());
		GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getTargetRef());
		// If either end has no coordinates in the new model, the target is moved by default.
		if (sourceGraphicInfo == null || targetGraphicInfo == null) {
			return true;
		}
		// 目标节点位于源节点上方超过源节点2倍高度时，视为回连的分支线，不移动目标节点
		if (targetGraphicInfo.getY() < sourceGraphicInfo.getY() - 2 * sourceGraphicInfo.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * 移动线的坐标
	 *
	 * @param newBpmnModel
	 * @param moveHeight
	 * @param sequenceFlow
	 */
	private static void adjustSequenceFlowPosition(BpmnModel newBpmnModel, double moveHeight,
			SequenceFlow sequenceFlow, JSONArray movedNodeIds) {
		// Each line moves at most once per layout pass, whether it is reached from its source or
		// from its target.
		if (movedNodeIds.contains(sequenceFlow.getId())) {
			return;
		}
		List<GraphicInfo> graphicInfos = newBpmnModel.getFlowLocationGraphicInfo(sequenceFlow.getId());
		GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getSourceRef());
		GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getTargetRef());
		if (graphicInfos != null && graphicInfos.size() >= 2) {
			// A new list replaces the stored one, so points skipped below are removed from the
			// line rather than left in place; for four points with the source lower than the
			// target, only indexes 0 and 2 remain, each shifted.
			List<GraphicInfo> newGraphicInfos = new ArrayList<>(graphicInfos.size());
			for (int i = 0; i < graphicInfos.size(); i++) {
				GraphicInfo graphic = graphicInfos.get(i);
				if (sourceGraphicInfo != null && targetGraphicInfo != null
						&& sourceGraphicInfo.getY() > targetGraphicInfo.getY() && (i % 2 == 1)) {
					// 源节点在终点节点下方时，跳过奇数位置的拐点
					continue;
				}
				graphic.setY(graphic.getY() + moveHeight);
				newGraphicInfos.add(graphic);
			}
			newBpmnModel.addFlowGraphicInfoList(sequenceFlow.getId(), newGraphicInfos);
		} else if (graphicInfos != null && graphicInfos.size() == 1 && sourceGraphicInfo != null
				&& targetGraphicInfo != null && sourceGraphicInfo.getHeight() == targetGraphicInfo.getHeight()) {
			// 针对动态网关与后面节点间有直线没有路由的情况做特殊处理
			List<GraphicInfo> newGraphicInfos = new ArrayList<>(graphicInfos.size());
			for (GraphicInfo graphic : graphicInfos) {
				// Double.compare returns 1 only for Y above zero, so a point at Y 0 or below stays
				// where it is.
				if (Double.compare(graphic.getY(), 0) == 1) {
					graphic.setY(graphic.getY() + moveHeight);
				}
				newGraphicInfos.add(graphic);
			}
			newBpmnModel.addFlowGraphicInfoList(sequenceFlow.getId(), newGraphicInfos);
		}
		// The id is recorded even when no branch above matched, so later calls leave this line
		// untouched.
		movedNodeIds.add(sequenceFlow.getId());
	}

	/**
	 * Starts from the base task built by DynProcessProcessorUtil, marks it as add-sign and takes
	 * the countersign flag and message from addSignInfo. When the source node is an AuditTask, it
	 * also copies the button model, transfer flag, form keys, processing pages and signature
	 * settings. Extension properties are parsed last, after all copied values are set.
	 */
	protected AuditTask createDynamicAuditEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel,
			AddSignInfo addSignInfo, List<Long> userIds, kd.bos.workflow.bpmn.model.Process dynProcess) {
		AuditTask auditTask = DynProcessProcessorUtil.createBaseDynamicAuditEvent(execution, flowNode, bpmnModel,
				userIds, addSignInfo);
		auditTask.setAddSign(true);
		auditTask.setCountersigned(addSignInfo.getAllowAddSign());
		auditTask.setAddSignMsg(addSignInfo.getAddSingMsg());
		if (flowNode instanceof AuditTask) {
			auditTask.setBtnModel(((AuditTask) flowNode).getBtnModel());
		}

		if (flowNode instanceof AuditTask) {
			auditTask.setAllowTransfer(((AuditTask) flowNode).isAllowTransfer());
			if (((AuditTask) flowNode).getBillSetting() != null) {
				// A BillSetting is created only when needed; only the two form keys are copied
				// into it.
				if (auditTask.getBillSetting() == null) {
					auditTask.setBillSetting(new BillSetting());
				}
				auditTask.getBillSetting().setMobilFormKey(((AuditTask) flowNode).getBillSetting().getMobilFormKey());
				auditTask.getBillSetting().setFormKey(((AuditTask) flowNode).getBillSetting().getFormKey());
			}
			if (auditTask instanceof UserTask && flowNode instanceof UserTask) {
				auditTask.setProcessingMobilePage(((UserTask) flowNode).getProcessingMobilePage());
				auditTask.setProcessingPage(((UserTask) flowNode).getProcessingPage());
			}
			handleSignatureFromTask(auditTask,execution);
		}
		Map<String, Object> extProps = addSignInfo.getExtProps();
		// getExtProps must not return null; an empty map skips parsing.
		if (!extProps.isEmpty()) {
			new BpmnJsonConverter().parseAddSignFlowJsonNode(auditTask.getType(), extProps, auditTask, dynProcess);
		}
		return auditTask;
	}

	/**
	 * Uses the execution's current task, or else loads the process instance's tasks and takes the
	 * first one. The signature flags come from that task's control JSON under the keys "aS" and
	 * "fS". If no task is found, the signature model is left as it was.
	 */
	private <T extends AuditTask> void handleSignatureFromTask(T auditTask,ExecutionEntity execution) {
		TaskInfo currentTask = execution.getCurrentTask();
		if (WfUtils.isNullObject(currentTask)){
			CommandContext commandContext = Context.getCommandContext();
			List<TaskEntity> tasks;
			// With no active command context, the tasks are read through the TaskService;
			// otherwise the query runs as a command in the current context.
			if (WfUtils.isNullObject(commandContext)){
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				TaskService taskService = wfService.getTaskService();
				tasks = taskService.getTasksByProcessInstanceId(execution.getProcessInstanceId());
			}else {
				tasks = new GetTasksByProcessInstanceCmd(execution.getProcessInstanceId()).execute(commandContext);
			}

			if (tasks.size() > 0) {
				currentTask = tasks.get(0);
			}
		}
		if(WfUtils.isNotNullObject(currentTask)){
			String control = currentTask.getControl();
			Map<String, Object> valueFromMapJson = WfCommonUtil.getValueFromMapJson(control);
			Boolean allowSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "aS");
			Boolean forceSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "fS");
			// BooleanUtils.toBoolean maps null to false; for example, control JSON holding only aS
			// true gives SignatureModel(true, false).
			auditTask.setSignatureModel(new SignatureModel(BooleanUtils.toBoolean(allowSignature),BooleanUtils.toBoolean(forceSignature)));
		}
	}

	/**
	 * Same as createDynamicAuditEvent, except that the users and the Yunzhijia business type come
	 * from addSignInfo, and the signature settings are applied for any kind of source node.
	 */
	protected YunzhijiaTask createDynamicYunzhijiaEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel,
			AddSignInfo addSignInfo, kd.bos.workflow.bpmn.model.Process dynProcess) {
		List<Long> userIds = addSignInfo.getUserIds();
		String businessModel = addSignInfo.getYzjType();

		YunzhijiaTask yunzhijiaTask = DynProcessProcessorUtil.createBaseDynamicYunzhijiaEvent(execution, flowNode, bpmnModel,
				userIds, businessModel, addSignInfo);
		yunzhijiaTask.setAddSign(true);
		yunzhijiaTask.setCountersigned(addSignInfo.getAllowAddSign());
		yunzhijiaTask.setAddSignMsg(addSignInfo.getAddSingMsg());
		if (flowNode instanceof AuditTask) {
			yunzhijiaTask.setBtnModel(((AuditTask) flowNode).getBtnModel());
		}

		if (flowNode instanceof AuditTask) {
			// This cast needs flowNode to be an AuditTask, which the check above ensures.
			yunzhijiaTask.setAllowTransfer(((AuditTask) flowNode).isAllowTransfer());
			if (((AuditTask) flowNode).getBillSetting() != null) {
				if (yunzhijiaTask.getBillSetting() == null) {
					yunzhijiaTask.setBillSetting(new BillSetting());
				}
				yunzhijiaTask.getBillSetting().setMobilFormKey(((AuditTask) flowNode).getBillSetting().getMobilFormKey());
				yunzhijiaTask.getBillSetting().setFormKey(((AuditTask) flowNode).getBillSetting().getFormKey());
			}
			if (yunzhijiaTask instanceof UserTask && flowNode instanceof UserTask) {
				yunzhijiaTask.setProcessingMobilePage(((UserTask) flowNode).getProcessingMobilePage());
				yunzhijiaTask.setProcessingPage(((UserTask) flowNode).getProcessingPage());
			}
		}
		// Runs outside the AuditTask branch, so non-audit source nodes also get a signature model.
		handleSignatureFromTask(yunzhijiaTask, execution);

		Map<String, Object> extProps = addSignInfo.getExtProps();
		if (!extProps.isEmpty()) {
			new BpmnJsonConverter().parseAddSignFlowJsonNode(yunzhijiaTask.getType(), extProps, yunzhijiaTask,dynProcess);
		}
		return yunzhijiaTask;
	}

	/**
	 * Fills the call activity from the WFCallActivity held in addSignInfo; its name is overwritten
	 * only when that name is not empty. Extension properties here come from the WFCallActivity,
	 * not from addSignInfo.
	 */
	protected CallActivity createDynamicCallEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel,
			AddSignInfo addSignInfo, List<Long> userIds, kd.bos.workflow.bpmn.model.Process dynProcess) {
		CallActivity callActivity = DynProcessProcessorUtil.createBaseDynamicCallEvent(execution, flowNode, bpmnModel,
				userIds, addSignInfo);
		callActivity.setAddSign(true);
		// addSignInfo must carry a WFCallActivity; the calls below read it without a null check.
		WFCallActivity wfFlowNode = addSignInfo.getWfFlowNode();
		if (WfUtils.isNotEmpty(wfFlowNode.getName())) {
			callActivity.setName(wfFlowNode.getName().toString());
		}
		callActivity.setEntityNumber(wfFlowNode.getEntityNumber());
		callActivity.setCalledWay(wfFlowNode.getCalledWay());
		callActivity.setEntityName(wfFlowNode.getEntityName());
		callActivity.setEntityId(wfFlowNode.getEntityId());
		callActivity.setBlockMainProcess(wfFlowNode.isBlockMainProcess());
		callActivity.setCallProcessName(wfFlowNode.getCallProcessName());
		callActivity.setCallProcessId(wfFlowNode.getCallProcessId());
		callActivity.setCallProcessNumber(wfFlowNode.getCallProcessNumber());
		callActivity.setAddSignMsg(addSignInfo.getAddSingMsg());
		Map<String, Object> extProps = wfFlowNode.getExtProps();
		if (!extProps.isEmpty()) {
			new BpmnJsonConverter().parseAddSignFlowJsonNode(callActivity.getType(), extProps, callActivity, dynProcess);
		}
		return callActivity;
	}

	/**
	 * For each language key, names the add-sign nodes, decisions and add-sign lines in a clone of
	 * dynProcess, then adds that clone to the model for that language. Node names are gathered by
	 * node number and stored in a process instance variable.
	 */
	protected void handleMulBpmnModel(kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel,
			AddSignInfo addSignInfo, ExecutionEntity execution) {
		Map<String, LocaleString> nodeLocaleStringNames = new HashMap<>();
		for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
			String lang = entry.getKey();
			kd.bos.workflow.bpmn.model.Process cloneProcess = dynProcess.clone();
			List<FlowElement> flowElementList = cloneProcess.getFlowElementList();
			for (int i = 0; i < flowElementList.size(); i++) {
				FlowElement flowElement = flowElementList.get(i);
				if (flowElement instanceof UserTask) {
					if (flowElement.isAddSign()) {
						List<LocaleString> nodeNames = addSignInfo.getNodeNames();
						// Names are matched by position in the whole element list, lines included.
						// Example: an add-sign task at index 2 takes nodeNames.get(2); with only
						// two names, it gets the configured default add-sign name.
						if (nodeNames != null && i < nodeNames.size()) {
							LocaleString nodeName = nodeNames.get(i);
							flowElement.setName(nodeName.get(lang));
							nodeLocaleStringNames.put(flowElement.getNumber(), nodeName);
						} else {
							flowElement.setName(WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
							nodeLocaleStringNames.put(flowElement.getNumber(),
									WfConfigurationUtil.getAddSignNameLocaleString());
						}
						List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
						// Only the standard reject, agree and reject-to-node decisions are
						// renamed; other decisions keep their names.
						for (DecisionOption decisionOption : decisionOptions) {
							String decisionNumber = decisionOption.getNumber();
							if ("reject".equals(decisionOption.getAuditType()) && WfConstanst.DECISION_NUMBER_REJECT.equals(decisionNumber)) {
								decisionOption.setName(WFMultiLangConstants.getRejectName().get(lang));
							} else if ("approve".equals(decisionOption.getAuditType())
									&& WfConstanst.DECISION_NUMBER_CONSENT.equals(decisionNumber)) {
								decisionOption.setName(WFMultiLangConstants.getAgreeName().get(lang));
							} else if ("reject".equals(decisionOption.getAuditType())
									&& "RejectToFlowNode".equals(decisionNumber)) {
								decisionOption.setName(WFMultiLangConstants.getRejectToAddSignName().get(lang));
							}
						}
					}
				} else if (flowElement instanceof SequenceFlow) {
					// Lines whose name equals the add-sign key get the localized add-sign label.
					if (AddSignConstant.ADDSIGNKEY.equals(flowElement.getName())) {
						flowElement.setName(WFMultiLangConstants.getAddSignName().get(lang));
					}
				} else if (flowElement instanceof CallActivity) {
					if (flowElement.isAddSign()) {
						LocaleString nodeName = addSignInfo.getWfFlowNode().getName();
						if (WfUtils.isNotEmpty(nodeName)) {
							flowElement.setName(nodeName.get(lang));
							nodeLocaleStringNames.put(flowElement.getNumber(), nodeName);
						} else {
							flowElement.setName(WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
							nodeLocaleStringNames.put(flowElement.getNumber(),
									WfConfigurationUtil.getAddSignNameLocaleString());
						}
					}
				}
			}
			entry.getValue().addProcess(cloneProcess);
		}
		// Names already stored are merged in after the new ones, so for a node number present in
		// both, the earlier stored name wins.
		ExecutionEntity processInstance = execution.getProcessInstance();
		@SuppressWarnings("unchecked")
		Map<String, LocaleString> variable = (Map<String, LocaleString>) processInstance
				.getVariable(AddSignConstant.ADDSIGNINFONODENAME);
		if (variable != null) {
			nodeLocaleStringNames.putAll(variable);
		}
		processInstance.setVariable(AddSignConstant.ADDSIGNINFONODENAME, nodeLocaleStringNames);
	}
}
