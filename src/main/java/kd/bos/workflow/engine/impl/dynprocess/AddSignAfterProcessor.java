/*
 * Inserts new approval steps after a given flow node of a running process model, and can later
 * fold such changes back into a full model. For an add-after request, it builds either one new
 * node (a call activity, a single audit task or a Yunzhijia task) or a chain of audit tasks with
 * one task per user. The current node's non-dynamic outgoing flows are moved onto the last new
 * node. A single static flow from the current node to the first new node then becomes the current
 * node's only outgoing flow. Every new or changed element is added both to the main process of the
 * working model and to the separate dynamic process. mergeDynBpmnModel parses a serialized dynamic
 * model and copies its elements, links and diagram positions into a given model.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Builders such as createDynamicAuditEvent, handleMulBpmnModel, adjustElementPosition and
 * getBeforeFlowElement are inherited rather than defined here.
 */
public class AddSignAfterProcessor extends AddSignAbstractProcessor {

	@Override
	public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel,
			Map<String, Object> params) {
		// The request is stored on the execution as a JSON string under "addsigninfo". flowNodeId
		// must name a flow node of newBpmnModel, because that node is rewired below.
		String addSignInfoStr = (String) execution.getVariable("addsigninfo");
		AddSignInfo addSignInfo = SerializationUtils.fromJsonString(addSignInfoStr, AddSignInfo.class);
		FlowNode currentFlowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);

		createAddSignAfterElements(execution, currentFlowNode, newBpmnModel, dynProcess, addSignInfo);

		handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo, execution);

		// The result is always null; the outcome reaches callers only through the mutated
		// newBpmnModel and dynProcess.
		return null;
	}

	@Override
	public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
		// A null content string, or one that parses to no model, leaves newBpmnModel unchanged.
		// The raw content is attached to the trace span.
		if (content != null) {
			try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
				ts.addTag("content", content);
				BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
				if (dynBpmnModel != null) {
					Process newProcess = newBpmnModel.getMainProcess();
					// Each element is handled by its kind and by whether an element with the same
					// id already exists in the target process. Existing elements that are neither
					// sequence flows nor audit tasks are ignored, as are new elements that are
					// neither sequence flows nor flow nodes.
					for (FlowElement dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
						if (newProcess.getFlowElement(dynFlowElement.getId()) != null) {
							// An existing flow keeps its object and target; only its source id and
							// source element are re-pointed, and the source element is taken from
							// the dynamic model.
							if (dynFlowElement instanceof SequenceFlow) {
								SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
								SequenceFlow dyn = (SequenceFlow) newProcess.getFlowElement(dynSequenceFlow.getId());
								dyn.setSourceRef(dynSequenceFlow.getSourceRef());
								dyn.setSourceFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef()));
							} else if (dynFlowElement instanceof AuditTask) {
								// An existing audit task takes over its outgoing flow list from
								// the dynamic model. If it has boundary events, each target
								// reached from a boundary event is shifted by twice the task's
								// height: a height of 80 gives a move of 160. Each call gets a
								// fresh movedNodeIds array.
								List<SequenceFlow> outgoingFlows = ((AuditTask) dynBpmnModel.getFlowElement(dynFlowElement.getId())).getOutgoingFlows();
								((FlowNode) newBpmnModel.getFlowElement(dynFlowElement.getId())).setOutgoingFlows(outgoingFlows);
								FlowElement flowElement = newBpmnModel.getFlowElement(dynFlowElement.getId());
								List<BoundaryEvent> boundaryEvents = ((Activity) flowElement).getBoundaryEvents();
								// Tasks without boundary events skip the position shift.
								if (!CollectionUtil.isNotEmpty(boundaryEvents)) continue;
								GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
								double moveHeight = graphicInfo.getHeight() * 2.0;
								for (BoundaryEvent boundaryEvent : boundaryEvents) {
									List<SequenceFlow> outgoingFlows2 = boundaryEvent.getOutgoingFlows();
									for (SequenceFlow outgoingFlow : outgoingFlows2) {
										FlowElement targetFlowElement = outgoingFlow.getTargetFlowElement();
										JSONArray movedNodeIds = new JSONArray();
										adjustElementPosition(targetFlowElement, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);
									}
								}
							}
						} else if (dynFlowElement instanceof SequenceFlow) {
							SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
							// A missing target or source element is resolved first in the dynamic
							// model and then in the target model, so a new flow can join a new
							// node to one that already exists.
							if (dynSequenceFlow.getTargetFlowElement() == null) {
								FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
								if (flowElement == null) {
									flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
								}
								dynSequenceFlow.setTargetFlowElement(flowElement);
							}
							if (dynSequenceFlow.getSourceFlowElement() == null) {
								FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
								if (flowElement == null) {
									flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
								}
								dynSequenceFlow.setSourceFlowElement(flowElement);
							}
							// The flow's diagram waypoints come from the dynamic model's flow
							// location map, keyed by the flow id.
							newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(),
									dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
							newProcess.addFlowElement( dynFlowElement);
						} else if (dynFlowElement instanceof FlowNode) {
							FlowNode dynFlowNode = (FlowNode) dynFlowElement;
							List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
							for (SequenceFlow incomingFlow : incomingFlows) {
								// Dynamic incoming flows are skipped. For each other flow, the new
								// node is placed on a copy of the preceding element's shape and
								// then moved by twice that height; a height of 50 gives 100. When
								// getBeforeFlowElement finds nothing, that flow's source is left
								// as it was.
								if (incomingFlow.isDynamic()) continue;
								FlowElement flowElement = getBeforeFlowElement(newBpmnModel, dynBpmnModel, incomingFlow);
								if (flowElement == null) continue;
								GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
								// Cloning means that later changes to the new node's position do
								// not alter the preceding element's shape.
								GraphicInfo graphicInfoClone = graphicInfo.clone();
								newBpmnModel.addGraphicInfo( dynFlowNode.getId(), graphicInfoClone);
								double moveHeight = graphicInfo.getHeight() * 2.0;
								JSONArray movedNodeIds = new JSONArray();
								adjustElementPosition(dynFlowNode, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);

								// The source is re-resolved from the target model's main process,
								// so the link points at the instance held there.
								incomingFlow.setSourceFlowElement(newBpmnModel.getMainProcess()
										 .getFlowElement(incomingFlow.getSourceRef()));
							}
							List<SequenceFlow> outcomingFlows = dynFlowNode.getOutgoingFlows();
							for (SequenceFlow sequence : outcomingFlows) {
								// Non-dynamic outgoing flows likewise get their targets from the
								// target model's main process.
								if (sequence.isDynamic()) continue;
								sequence.setTargetFlowElement(newBpmnModel.getMainProcess()
										.getFlowElement(sequence.getTargetRef()));
							}
							newProcess.addFlowElement(dynFlowNode);
						}
					}
				}
			}
		}
	}

	/**
	 * 创建加签后数据
	 * 
	 * @param execution
	 * @param flowNode
	 * @param newBpmnModel
	 * @param dynProcess
	 * @param addSignInfo
	 */
	private void createAddSignAfterElements(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
		// 将当前节点原有的出线改挂到新建的加签节点后，并从当前节点追加一条指向加签节点的静态线
		if (AddSignConstant.ADDSIGNMOD_NODE.equals(addSignInfo.getAddSignMod())) { // 加签子流程
			// ADDSIGNMOD_NODE adds a sub-process call. Otherwise the deal type decides: ONE or
			// ANYONE gives one audit task holding all users, and YZJ gives one Yunzhijia task. Any
			// other value, null included, gives one audit task per user in sequence.
			createAddSignAfterInfoForCallActivity(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
		} else { // 加签审批节点
			String addSignDealType = addSignInfo.getAddSignDealType();
			if (AddSignConstant.ADDSIGNDEALTYPEONE.equals(addSignDealType) || AddSignConstant.ADDSIGNDEALTYPEANYONE.equals(addSignDealType)) {
				createAddSignAfterInfoForOneAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
			} else if (AddSignConstant.ADDSIGNDEALTYPEYZJ.equals(addSignDealType)) {
				createAddSignAfterInfoforOneYunzhijiaTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
			} else {
				createAddSignAfterInfoForManyAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
			}
		}
	}

	/**
	 * 加签子流程数据
	 * 
	 * @param execution
	 * @param flowNode
	 * @param newBpmnModel
	 * @param dynProcess
	 * @param addSignInfo
	 */
	private void createAddSignAfterInfoForCallActivity(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
		// The call activity is added to the main process before adjustOutgoingFlows runs, because
		// that method looks the new node up there by id.
		CallActivity callActivity = createDynamicCallEvent(execution, flowNode, newBpmnModel, addSignInfo,
				addSignInfo.getUserIds(), dynProcess);
		newBpmnModel.getMainProcess().addFlowElement(callActivity);
		dynProcess.addFlowElement(callActivity);

		// This must run before saveFlowNodeOutgoingInfoToNewBmpnModel, which replaces the current
		// node's outgoing list with only the static flow. In the reverse order, the original flows
		// could no longer be reached from the node.
		adjustOutgoingFlows(callActivity, flowNode, newBpmnModel, dynProcess);

		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(),
				callActivity.getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, dynProcess); // 需要有一个静态线

		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);
	}

	/**
	 * 加签多个审批节点数据，每个用户一个节点，依次串联
	 * 
	 * @param execution
	 * @param flowNode
	 * @param newBpmnModel
	 * @param dynProcess
	 * @param addSignInfo
	 */
	private void createAddSignAfterInfoForManyAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess,
			AddSignInfo addSignInfo) {
		List<AuditTask> auditTasks = null;
		List<Long> userIds = addSignInfo.getUserIds();
		// userIds must not be empty: with no users, the get at index size minus one throws
		// IndexOutOfBoundsException. Each task gets a list holding exactly one user.
		auditTasks = new ArrayList<AuditTask>(userIds.size());
		for (int i = 0; i < userIds.size(); i++) {
			List<Long> list = new ArrayList<Long>();
			list.add(userIds.get(i));
			AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, list, dynProcess);
			auditTasks.add(auditTask);
			newBpmnModel.getMainProcess().addFlowElement(auditTask);
			dynProcess.addFlowElement(auditTask);
		}
		// The original flows go to the last task of the chain. For users A, B and C, the code
		// builds tasks T1, T2 and T3 with flows node→T1 (ADDSIGNKEY), T1→T2 and T2→T3 (both "").
		// T3 then carries the node's former outgoing flows.
		adjustOutgoingFlows(auditTasks.get(auditTasks.size() - 1), flowNode, newBpmnModel, dynProcess);

		SequenceFlow firstSequence = null;
		for (int i = 0; i < auditTasks.size(); i++) {
			if (i == 0) {
				firstSequence = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), auditTasks.get(0).getId(), AddSignConstant.ADDSIGNKEY,
						newBpmnModel, dynProcess); // 需要有一个静态线
			} else {
				DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(i - 1).getId(), auditTasks.get(i).getId(), "",
						newBpmnModel, dynProcess); // 需要有一个静态线
			}
		}

		saveFlowNodeOutgoingInfoToNewBmpnModel(firstSequence, flowNode, newBpmnModel, dynProcess);
	}

	/**
	 * 加签一个云之家数据
	 * 
	 * @param execution
	 * @param flowNode
	 * @param newBpmnModel
	 * @param dynProcess
	 * @param addSignInfo
	 */
	private void createAddSignAfterInfoforOneYunzhijiaTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess,
			AddSignInfo addSignInfo) {
		// The Yunzhijia task is built without an explicit user list; otherwise the wiring matches
		// the single audit task case.
		YunzhijiaTask yunzhijiaTask = createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo, dynProcess);
		newBpmnModel.getMainProcess().addFlowElement(yunzhijiaTask);
		dynProcess.addFlowElement(yunzhijiaTask);
		adjustOutgoingFlows(yunzhijiaTask, flowNode, newBpmnModel, dynProcess);

		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(),
				yunzhijiaTask.getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, dynProcess); // 需要有一个静态线

		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);
	}

	/**
	 * 加签一个审批节点数据
	 * 
	 * @param execution
	 * @param flowNode
	 * @param newBpmnModel
	 * @param dynProcess
	 * @param addSignInfo
	 */
	private void createAddSignAfterInfoForOneAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess,
			AddSignInfo addSignInfo) {
		// The single task receives the whole user list, so all added users act on one node.
		AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(), dynProcess);
		newBpmnModel.getMainProcess().addFlowElement(auditTask);
		dynProcess.addFlowElement(auditTask);
		adjustOutgoingFlows(auditTask, flowNode, newBpmnModel, dynProcess);

		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(),
				auditTask.getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, dynProcess); // 需要有一个静态线

		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, dynProcess);
	}

	private void adjustOutgoingFlows(FlowNode newFlowNode, FlowNode flowNode, BpmnModel bpmnModel, Process dynProcess) {
		List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
		// Each non-dynamic flow is re-sourced to the new node, appended to that node's outgoing
		// list, and added again to both processes. Dynamic flows stay only on the current node's
		// list until that list is replaced.
		for (SequenceFlow sequenceFlow : outgoingFlows) {
			if (sequenceFlow.isDynamic()) continue;
			sequenceFlow.setSourceRef( newFlowNode.getId() );
			sequenceFlow.setSourceFlowElement(newFlowNode);
			
			Process mainProcess = bpmnModel.getMainProcess();
			// The lookup is by id, so newFlowNode must already be in the main process or the cast
			// value is null.
			FlowNode node = (FlowNode) mainProcess.getFlowElement(newFlowNode.getId());
			node.getOutgoingFlows().add(sequenceFlow);
			mainProcess.addFlowElement(sequenceFlow);
			
			dynProcess.addFlowElement(sequenceFlow);
		}

	}

	private void saveFlowNodeOutgoingInfoToNewBmpnModel(SequenceFlow staticSequenceFlow, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess) {
		// The current node ends with exactly one outgoing flow, the static one. The node is added
		// again to both processes so the dynamic process also holds the rewired node.
		List<SequenceFlow> outgoingFlows = new ArrayList();
		outgoingFlows.add(staticSequenceFlow);
		flowNode.setOutgoingFlows(outgoingFlows);
		newBpmnModel.getMainProcess().addFlowElement(flowNode);
		dynProcess.addFlowElement(flowNode);
		
	}
}
