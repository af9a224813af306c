/*
 * Builds a "before" add-sign: one or more new nodes are inserted ahead of the current node so that
 * they run first and then hand control back to it. createDynProcess reads the serialized add-sign
 * info and picks one of four shapes: a call activity, a single audit task, a Yunzhijia task, or a
 * chain of audit tasks with one per user. Each shape adds its new nodes to both newBpmnModel's
 * main process and dynProcess, and points the current node's non-dynamic incoming flows at the
 * first new node. It then links the last new node to the current node with a static flow, and
 * returns a flow from the current node to the first new node. mergeDynBpmnModel later folds a
 * stored dynamic model back into a base model, shifting node positions to make room for the added
 * nodes.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.AuditTask;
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
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 前加签
 */
public class AddSignBeforeProcessor extends AddSignAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
                                         BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        // 获取加签信息
        String addSignInfoStr = DynamicFlowUtil.getDynamicVariableValue(execution, "addsigninfo");
        // The info is stored as JSON in the execution's dynamic variable "addsigninfo", and every
        // builder below reads its mode, deal type and user ids.
        AddSignInfo addSignInfo = SerializationUtils.fromJsonString(addSignInfoStr, AddSignInfo.class);
        //增加动态节点
        FlowNode flowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);
        // flowNodeId must name a FlowNode in newBpmnModel; the cast above fails for any other
        // element type.
        SequenceFlow sequenceFlow = createAddSignBeforeElements(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        //多语言模型
        handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo, execution);
        return sequenceFlow;
    }

    /**
     * The mode is checked before the deal type, so node mode always becomes a call activity
     * whatever its deal type. Any deal type other than one, anyone or Yunzhijia, including null,
     * falls through to the sequential chain.
     */
    private SequenceFlow createAddSignBeforeElements(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
                                                     Process dynProcess, AddSignInfo addSignInfo) {
        // node表示是外部子流程加签，需要将外部子流程封装成callactivity事件加入现有的dynProcess中
        if (AddSignConstant.ADDSIGNMOD_NODE.equals(addSignInfo.getAddSignMod())) {
            return createAddSignBeforeInfoForCallActuvity(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        }

        String addSignDealType = addSignInfo.getAddSignDealType();
        //加签任务的处理人只有一个或者任一人处理即可
        if (AddSignConstant.ADDSIGNDEALTYPEONE.equals(addSignDealType) || AddSignConstant.ADDSIGNDEALTYPEANYONE.equals(addSignDealType)) {
            return createAddSignBeforeInfoForOneAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        } else if (AddSignConstant.ADDSIGNDEALTYPEYZJ.equals(addSignDealType)) {
            return createAddSignBeforeInfoForOneYunzhijiaTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        } else { //加签任务为依次处理
            return createAddSignBeforeInfoForManyAuditTask(execution, flowNode, newBpmnModel, dynProcess, addSignInfo);
        }
    }

    /**
     * 加签类型为callactivity时
     *
     * @param execution    ExecutionEntity
     * @param flowNode     FlowNode
     * @param bpmnModel    BpmnModel
     * @param dynProcess   Process
     * @param addSignInfo  AddSignInfo
     */
    private SequenceFlow createAddSignBeforeInfoForCallActuvity(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
        // One call activity receives the whole user id list.
        CallActivity callActivity = createDynamicCallEvent(execution, flowNode, bpmnModel, addSignInfo, addSignInfo.getUserIds(), dynProcess);
        // The node goes into both processes, because adjustIncomingFlows looks it up in the main
        // process by id.
        bpmnModel.getMainProcess().addFlowElement(callActivity);
        dynProcess.addFlowElement(callActivity);

        // 调整增加节点前的节点的incomingflows
        adjustIncomingFlows(callActivity, flowNode, bpmnModel, dynProcess);

        // The static flow has an empty name and leads from the inserted node back to the current
        // node.
        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(callActivity.getId(),
                flowNode.getId(), "", bpmnModel, dynProcess);

        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, bpmnModel, dynProcess);
        // The returned flow runs from the current node to the inserted node and carries ADDSIGNKEY
        // in the argument where DynFlowProcessor passes a display name.
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), callActivity.getId(), AddSignConstant.ADDSIGNKEY, bpmnModel, dynProcess);
    }

    /**
     * Null content or an unparseable model leaves newBpmnModel unchanged. Elements whose id
     * already exists are only patched: a sequence flow gets its new target, and an audit task gets
     * its incoming list from the dynamic model. Existing elements of other types are skipped. New
     * flows and new nodes are linked, positioned and then added.
     */
    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        if (content != null) {
            // The whole serialized content is attached to the trace span as a tag.
            try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
                ts.addTag("content", content);
                BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
                if (dynBpmnModel != null) {
                    Process newProcess = newBpmnModel.getMainProcess();
                    for (FlowElement dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
                        if (newProcess.getFlowElement(dynFlowElement.getId()) != null) {
                            //修改用户节点的incomingFlows
                            if (dynFlowElement instanceof SequenceFlow) {
                                SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                                SequenceFlow dyn = (SequenceFlow) newProcess.getFlowElement(dynSequenceFlow.getId());
                                dyn.setTargetRef(dynSequenceFlow.getTargetRef());
                                // The target element is resolved in the dynamic model only,
                                // because there the retargeted flow points at the added node.
                                dyn.setTargetFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef()));
                            } else if (dynFlowElement instanceof AuditTask) {
                                AuditTask dynAuditTask = (AuditTask) dynBpmnModel.getFlowElement(dynFlowElement.getId());
                                List<SequenceFlow> incomingFlows = dynAuditTask.getIncomingFlows();
                                // Only the incoming list is taken over; the base node keeps its
                                // other properties.
                                FlowNode flownode = (FlowNode) newBpmnModel.getFlowElement(dynFlowElement.getId());
                                flownode.setIncomingFlows(incomingFlows);
                            }
                            continue;
                        } else {
                            if (dynFlowElement instanceof SequenceFlow) {
                                SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                                // Links are filled only when missing, and the dynamic model is
                                // searched first, so flows between added nodes resolve to the
                                // dynamic copies. The base model is used only for ids that the
                                // dynamic model lacks.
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
                                // The edge waypoints come from the dynamic model's flow location
                                // map under the same id.
                                newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
                                newProcess.addFlowElement(dynFlowElement);
                            } else if (dynFlowElement instanceof FlowNode) {
                                FlowNode dynFlowNode = (FlowNode) dynFlowElement;
                                List<SequenceFlow> outgoingFlows = dynFlowNode.getOutgoingFlows();
                                //调整动态流程节点的位置
                                for (SequenceFlow outgoingFlow : outgoingFlows) {
                                    // Each outgoing flow leads to the node that the added node
                                    // must sit in front of.
                                    FlowElement flowElement = getNextFlowElement(newBpmnModel, dynBpmnModel, outgoingFlow);
                                    if (flowElement != null) {
                                        GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
                                        if (graphicInfo == null) {
                                            graphicInfo = dynBpmnModel.getGraphicInfo(flowElement.getId());
                                        }
                                        // The added node gets its own copy of the next node's box,
                                        // so it starts at that node's current position. If there
                                        // are several outgoing flows, the box from the last one
                                        // wins.
                                        GraphicInfo graphicInfoClone = graphicInfo.clone();
                                        newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                                        //设置加签节点Y坐标
                                        double moveHeight = graphicInfo.getHeight() * 2;

                                        JSONArray movedNodeIds = new JSONArray();
                                        // Despite the variable name, these are the next node's
                                        // incoming flows, and their ids are passed along with the
                                        // shift.
                                        List<SequenceFlow> stepOutgoingFlows = ((FlowNode) flowElement).getIncomingFlows();
                                        for (SequenceFlow sequenceFlow : stepOutgoingFlows) {
                                            movedNodeIds.add(sequenceFlow.getId());
                                        }
                                        adjustElementPosition(flowElement, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);
                                    }
                                }

                                //加签节点需要从流程图中获取流出，流入流程图，原来模型中的是假的
                                List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
                                // Non-dynamic flows are re-pointed at the base main process's
                                // elements, because the copies held by the dynamic model are not
                                // the live ones. Dynamic flows keep their links.
                                for (SequenceFlow sequenceFlow : incomingFlows) {
                                    if (sequenceFlow.isDynamic()) {
                                        continue;
                                    }
                                    sequenceFlow.setSourceFlowElement(newBpmnModel.getMainProcess().getFlowElement(sequenceFlow.getSourceRef()));
                                }
                                List<SequenceFlow> outcomingFlows = dynFlowNode.getOutgoingFlows();
                                for (SequenceFlow sequence : outcomingFlows) {
                                    if (sequence.isDynamic()) {
                                        continue;
                                    }
                                    sequence.setTargetFlowElement(newBpmnModel.getMainProcess().getFlowElement(sequence.getTargetRef()));
                                }
                                newProcess.addFlowElement(dynFlowNode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 加签类型为人工节点时
     *
     * @param execution    ExecutionEntity
     * @param flowNode     FlowNode
     * @param newBpmnModel BpmnModel
     * @param process      Process
     * @param addSignInfo  AddSignInfo
     */
    private SequenceFlow createAddSignBeforeInfoForManyAuditTask(ExecutionEntity execution, FlowNode flowNode,
                                                                 BpmnModel newBpmnModel, Process process, AddSignInfo addSignInfo) {
        // The user list must be non-empty, because auditTasks.get(0) is read below. One task is
        // created per user, in list order, and each task gets a singleton user list.
        List<Long> userIds = addSignInfo.getUserIds();
        List<AuditTask> auditTasks = new ArrayList<>(userIds.size());
        for (int i = 0; i < userIds.size(); i++) {
            List<Long> list = new ArrayList<>();
            list.add(userIds.get(i));
            AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, list, process);
            auditTasks.add(auditTask);
            newBpmnModel.getMainProcess().addFlowElement(auditTask);
            process.addFlowElement(auditTask);
        }

        // 调整增加节点前的节点的incomingflows
        adjustIncomingFlows(auditTasks.get(0), flowNode, newBpmnModel, process);
        SequenceFlow lastSequence = null;
        // For users A, B and C this builds A→B, B→C and C→current node, and keeps C→current as
        // lastSequence. With one user, only the last branch runs.
        for (int i = 0; i < auditTasks.size(); i++) {
            if (i == auditTasks.size() - 1) {
                lastSequence = DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(auditTasks.size() - 1).getId(),
                        flowNode.getId(), "", newBpmnModel, process);
            } else {
                DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(i).getId(),
                        auditTasks.get(i + 1).getId(), "", newBpmnModel, process);
            }
        }
        saveFlowNodeInfoToNewBmpnModel(lastSequence, flowNode, newBpmnModel, process);
        // Control enters the chain at its first task.
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), auditTasks.get(0).getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, process);
    }

    /**
     * 加签类型为云之家节点时
     *
     * @param execution    ExecutionEntity
     * @param flowNode     FlowNode
     * @param newBpmnModel BpmnModel
     * @param process      Process
     * @param addSignInfo  AddSignInfo
     */
    private SequenceFlow createAddSignBeforeInfoForOneYunzhijiaTask(ExecutionEntity execution, FlowNode flowNode,
                                                                    BpmnModel newBpmnModel, Process process, AddSignInfo addSignInfo) {
        // No user list is passed here, unlike in the audit and call builders.
        YunzhijiaTask yunzhijiaTask = createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo, process);
        newBpmnModel.getMainProcess().addFlowElement(yunzhijiaTask);
        process.addFlowElement(yunzhijiaTask);
        // 调整增加节点前的节点的incomingflows
        adjustIncomingFlows(yunzhijiaTask, flowNode, newBpmnModel, process);

        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(yunzhijiaTask.getId(),
                flowNode.getId(), "", newBpmnModel, process);

        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, process);
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), yunzhijiaTask.getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, process);
    }

    private SequenceFlow createAddSignBeforeInfoForOneAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
                                                                Process process, AddSignInfo addSignInfo) {
        // The one-handler and any-one-handler deal types share this path: a single task that
        // receives the full user list.
        AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(), process);
        newBpmnModel.getMainProcess().addFlowElement(auditTask);
        process.addFlowElement(auditTask);
        // 调整增加节点前的节点的incomingflows
        adjustIncomingFlows(auditTask, flowNode, newBpmnModel, process);

        SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(auditTask.getId(),
                flowNode.getId(), "", newBpmnModel, process);
        saveFlowNodeInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel, process);
        return DynProcessProcessorUtil.createSequenceFlow(flowNode.getId(), auditTask.getId(), AddSignConstant.ADDSIGNKEY, newBpmnModel, process);
    }

    /**
     * 保存原始节点信息至新的bpmnmodel中
     *
     * @param staticSequenceFlow 加签节点流向当前节点的连线
     * @param flowNode           当前节点
     * @param newBpmnModel       新BpmnModel
     * @param process            Process
     */
    private void saveFlowNodeInfoToNewBmpnModel(SequenceFlow staticSequenceFlow, FlowNode flowNode, BpmnModel newBpmnModel, Process process) {
        //当前节点的流入只保留加签节点流向当前节点的连线
        List<SequenceFlow> incomingFlows = new ArrayList<>();
        // The new list holds only the flow from the add-sign node. This drops the flows that
        // adjustIncomingFlows has already retargeted, so the call must come after that method.
        incomingFlows.add(staticSequenceFlow);
        flowNode.setIncomingFlows(incomingFlows);
        // 将当前节点加入主流程和动态流程
        newBpmnModel.getMainProcess().addFlowElement(flowNode);
        process.addFlowElement(flowNode);
    }

    /**
     * 调整增加节点前的节点的incomingflows
     *
     * @param newFlowNode  新的流程节点，可能是加签事件或者调用活动
     * @param flowNode     当前节点
     * @param newBpmnModel 新BpmnModel
     * @param process      Process
     */
    private void adjustIncomingFlows(FlowNode newFlowNode, FlowNode flowNode, BpmnModel newBpmnModel, Process process) {
        // This iterates the current node's incoming list as it was before
        // saveFlowNodeInfoToNewBmpnModel replaces it, which is why each builder calls this first.
        List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
        for (SequenceFlow sequenceFlow : incomingFlows) {
            // 动态连线不处理，否则将连线指向新的节点
            if (sequenceFlow.isDynamic()) {
                // Dynamic flows keep pointing at the current node.
                continue;
            }
            sequenceFlow.setTargetRef(newFlowNode.getId());
            sequenceFlow.setTargetFlowElement(newFlowNode);
            Process mainProcess = newBpmnModel.getMainProcess();
            // newFlowNode must already be in the main process, or this lookup returns null. Every
            // caller adds the node before calling.
            FlowNode flowElement = (FlowNode) mainProcess.getFlowElement(newFlowNode.getId());
            flowElement.getIncomingFlows().add(sequenceFlow);
            // The retargeted flow is re-added to both processes so that dynProcess stores its new
            // target.
            mainProcess.addFlowElement(sequenceFlow);
            process.addFlowElement(sequenceFlow);
        }
    }
}
