/*
 * Moves a workflow execution off its current element. For a flow node it records the node's end,
 * chooses which outgoing sequence flows to follow and plans continuation on one execution per
 * chosen flow; for a sequence flow it records the end and continues. Flow choice checks dynamic
 * cases first (terminate, jump, add-sign-before, reject into a fork) and falls back to static
 * condition evaluation, then applies the node's fork out-set rule. Fork/join state lives in
 * process-instance variables handled by ForkJoinUtils: enter-cycle counters, join reject keys,
 * survive counts and fork results. Reject-into-fork skip markers are passed along flows as
 * "<nodeId>_<suffix>" variables, and history rows are copied onto new branch executions for audit
 * and no-code processes.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AdhocSubProcess;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpmn.helper.BoundaryCompensationHelper;
import kd.bos.workflow.engine.impl.bpmn.helper.SkipExpressionUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Agenda operation built for one execution. It uses the commandContext, execution and
 * enterBoundaryError fields, which are inherited because this class does not declare them.
 */
public class TakeOutgoingSequenceFlowsOperation extends AbstractOperation {
    protected static Log logger = LogFactory.getLog(TakeOutgoingSequenceFlowsOperation.class);

    /**
     * When false, each outgoing flow that has no judge-task target and no enabled skip expression
     * is taken without checking its condition. When true, such a flow needs a true condition, and
     * the default flow is held back as a fallback for when no other flow qualifies.
     */
    protected boolean evaluateConditions;

    public TakeOutgoingSequenceFlowsOperation(CommandContext commandContext, ExecutionEntity execution, boolean evaluateConditions) {
        super(commandContext, execution);
        this.evaluateConditions = evaluateConditions;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);

        // The span is tagged with the current element id. Try-with-resources closes it on every
        // exit, including the early compensation return and thrown exceptions.
        TraceSpan tracer = Tracer.create(WfTracerHelper.PROCESSFLOW,
                WfTracerHelper.wrapTagValue("TakeOutgoingOperation", currentFlowElement.getId()));
        // 记录链路trace
        try (TraceSpan autoClosedTracer = tracer) {

            // A compensation activity does not follow its outgoing flows. Unless the dynamic next
            // node is a terminate other than an audit abort, its execution is torn down and the
            // rest is handed to BoundaryCompensationHelper.
            if (
                    currentFlowElement instanceof Activity
                            && ((Activity) currentFlowElement).isForCompensation()
                            && !DynamicFlowUtil.isNextNodeTerminateExceptAuditAbort(execution)
            ) {
                // The local variable holds the id of the execution that triggered compensation. It
                // is cast straight to Long and passed on even when it is absent.
                cleanupCompensation((Long) execution.getVariableLocal(VariableConstants.VAR_TRIGGERCOMPENSATIONEXECUTEEXE));
                BoundaryCompensationHelper.dealCompensateNodeEnd(execution, currentFlowElement);
                return;
            }

            // Elements that are neither flow nodes nor sequence flows fall through, and nothing is
            // planned for them.
            if (currentFlowElement instanceof FlowNode) {
                handleFlowNode((FlowNode) currentFlowElement);
            } else if (currentFlowElement instanceof SequenceFlow) {
                // For a sequence flow, scope and child cleanup runs before the history end is
                // recorded and continuation is planned.
                cleanupExecutions(currentFlowElement);
                handleSequenceFlow((SequenceFlow) currentFlowElement);
            }
        }
    }

    /**
     * The order matters: end bookkeeping and listeners first, then a stop if a boundary error was
     * entered, then child and scope cleanup, and only then the choice of outgoing flows.
     */
    protected void handleFlowNode(FlowNode flowNode) {
        logger.debug(String.format("takeoutgoingfromFlowNode[%s]", flowNode.getId()));
        // 处理活动结束
        handleActivityEnd(flowNode);
        // The flag is checked after handleActivityEnd. If it is set by then, cleanup and leaving
        // are both skipped, so only the boundary-error branch continues.
        if (enterBoundaryError) {
            logger.debug("进入边界异常，正常分支不在流转！");
            return;
        }
        // Execution handling
        cleanupExecutions(flowNode);
        // 处理子流程
        if (flowNode.getParentContainer() instanceof AdhocSubProcess) {
            // Nodes inside an adhoc subprocess take a separate path, which may also end the adhoc
            // container after leaving.
            handleAdhocSubProcess(flowNode);
        } else {
            // 处理离开流程节点
            leaveFlowNode(flowNode);
        }
    }

    /**
     * 发送活动结束事件
     *
     * @param flowNode
     */
    protected void handleActivityEnd(FlowNode flowNode) {
        // 修改任务节点的状态
        commandContext.getHistoryManager().updateNodeHiUserActInst(execution, flowNode, WfUtils.now());

        if (!execution.isProcessInstanceType()) {
            // 执行活动的结束监听
            executeExecutionListeners(flowNode, "end");
            commandContext.getHistoryManager().recordActivityEnd(execution, null);
            // The check uses the execution's current element, not the flowNode argument. No
            // ACTIVITY_COMPLETED event is sent while that element is a SubProcess.
            if (!(execution.getCurrentFlowElement() instanceof SubProcess)) {
                // 发送活动处理完成事件
                Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(
                        ActivitiEventBuilder.createActivityEvent(ActivitiEventType.ACTIVITY_COMPLETED, flowNode.getId(),
                                flowNode.getName(), execution.getId(), execution.getProcessInstanceId(),
                                execution.getProcessDefinitionId(), execution.getBusinessKey(), flowNode));
            }
        }
    }

    /**
     * 离开流程节点
     *
     * @param flowNode
     */
    protected void leaveFlowNode(FlowNode flowNode) {
        logger.debug(String.format("Leaving flow node %s with id '%s' by following it's %d outgoing sequenceflow", flowNode.getClass().getName(),
                flowNode.getId(), flowNode.getOutgoingFlows().size()));

        // One branch of the chain below fills this list. The static branch replaces it with the
        // list that getLeaveOutgoingSequenceFlows returns.
        List<SequenceFlow> outgoingSequenceFlows = new ArrayList<>();
        // 动态处理，动态流转节点
        String nextNodeId = DynamicFlowUtil.getCustomNextNodeId(execution);
        // 获得流程实例
        ExecutionEntity proinst = execution.getProcessInstance();
        // The dynamic cases are tested in a fixed order: terminate, dynamic jump, add-sign-before,
        // reject into a fork. Static evaluation runs only when none of them match, and each
        // dynamic case yields flows without evaluating the modeled conditions.
        if (DynamicFlowUtil.isNextNodeTerminate(execution)) {
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, VariableConstants.DYNTYPE_TERMINATEEVENT,
                    null);
            outgoingSequenceFlows.add(dynSequenceFlow);
        } else if (DynamicFlowUtil.isNextNodeDynamicJump(execution)) {
            // A real modeled flow from this node to the jump target is preferred if its condition
            // holds. A dynamic flow carrying the target id is synthesized only when no such flow
            // is found.
            SequenceFlow dynSequenceFlow = findSuitableSequence(flowNode, nextNodeId);
            if (dynSequenceFlow == null) {
                Map<String, Object> params = new HashMap<>();
                params.put("nextnodeid", nextNodeId);
                dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, VariableConstants.DYNTYPE_SEQUENCEFLOW, params);
            }
            outgoingSequenceFlows.add(dynSequenceFlow);
            // The reject-and-skip marker keyed by the chosen flow's source is removed from the
            // process instance. transmitRejectInnerVar, which reads markers by source id, then has
            // nothing to copy onto the jump target.
            String key = String.format("%s_%s", dynSequenceFlow.getSourceRef(), VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
            execution.getProcessInstance().removeVariable(key);
        } else if (DynamicFlowUtil.isAddSignBefore(execution)) {
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "addsignbefore",
                    null);
            outgoingSequenceFlows.add(dynSequenceFlow);
            // Same marker cleanup as the jump case, keyed by the source of the add-sign-before
            // flow.
            String key = String.format("%s_%s", dynSequenceFlow.getSourceRef(), VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
            execution.getProcessInstance().removeVariable(key);
        } else if (DynamicFlowUtil.isRejectToForkInner(execution)) {
            // 驳回节点
            dealRejectToForkInner(flowNode, outgoingSequenceFlows, nextNodeId, proinst);
        } else {
            // 重新计算下一个节点
            nextNodeId = recalculateNextNodeIdIfNeed(flowNode, nextNodeId);
            // The helper appends to the list it is given and may return a different list, so the
            // result is reassigned.
            outgoingSequenceFlows = getLeaveOutgoingSequenceFlows(flowNode, outgoingSequenceFlows, nextNodeId);

            // Leaving flow node
            if (outgoingSequenceFlows.isEmpty()) {
                // A node with no modeled outgoing flows plans the end of its execution and returns
                // before the fork rules and branch creation.
                if (flowNode.getOutgoingFlows() == null || flowNode.getOutgoingFlows().isEmpty()) {
                    logger.debug(String.format("No outgoing sequence flow found for flow node '%s'.", flowNode.getId()));
                    Context.getAgenda().planEndExecutionOperation(execution);
                    return;
                } else {
                    // The node has modeled flows but none qualified. Without a custom next node
                    // this is an error naming the node; with one, a dynamic flow is synthesized as
                    // the only outgoing flow.
                    if (nextNodeId == null) { // 自定义会转到空
                        throw new WFEngineException(WFErrorCode.noOutgoingSequenceError(), new Object[] { flowNode.getName() });
                    }
                    // The dynamic flow is created without explicit params, so its target comes
                    // from whatever createDynProcess reads from the execution.
                    SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, VariableConstants.DYNTYPE_SEQUENCEFLOW, null);
                    outgoingSequenceFlows.add(dynSequenceFlow);
                }
            }

        }
        // 分叉节点的外出规则
        if (flowNode.getFork() != null && flowNode.getFork()) {
            String outSet = flowNode.getOutSet();
            if (FlowNode.OUTSET_LEAVEWHENALLMEET.equals(outSet)) {
                outgoingSequenceFlows = dealForkNodeLeave(flowNode, outgoingSequenceFlows, proinst);
            } else if (outgoingSequenceFlows.size() > 1) {
                if (FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(outSet)) {
                    // A fresh one-element list is built; the flows past the first are dropped.
                    List<SequenceFlow> tmp = new ArrayList<SequenceFlow>();
                    tmp.add(outgoingSequenceFlows.get(0));
                    outgoingSequenceFlows = tmp;
                } else if (!FlowNode.OUTSET_LEAVEWITHALLNOTJOIN.equals(outSet)) {
                    throw ExceptionUtil.createWFOutSetException(flowNode, outgoingSequenceFlows, execution);
                }
            }
        } else if (outgoingSequenceFlows.size() > 1 && !DynamicFlowUtil.isRejectToForkInner(execution)) {
            throw ExceptionUtil.createWFOutSetException(flowNode, outgoingSequenceFlows, execution);
        }
        // Runs for every path that reaches here, dynamic ones included, so fork results and reject
        // keys are written before any branch execution is created.
        setRejectKeyForkResultAndOtherBranchsIfNeed(flowNode, outgoingSequenceFlows, nextNodeId, proinst);
        // The first element of the returned list is the current execution reused; the rest are new
        // children, in the same order as the flows.
        List<ExecutionEntity> outgoingExecutions = getOutgoingExecutions(flowNode, outgoingSequenceFlows, nextNodeId);

        // Starts empty, so the copying below is skipped unless it is filled for a multi-branch
        // audit or no-code process.
        List<HiUserActInstEntity> hiUserActInstEntities = new ArrayList<>(); // 存放之前的信息，用于分叉时时填充hiuseractinst信息
        // 这时需要获取原有的hiuseractinst信息，进行复制
        if (outgoingExecutions.size() > 1 && (ProcessType.AuditFlow.name().equals(proinst.getProcessType()) || ProcessType.NoCodeFlow.name().equals(proinst.getProcessType()))) {
            hiUserActInstEntities = commandContext.getHiUserActInstEntityManager().findByCurrentExecutionId(execution.getId());
        }
        for (ExecutionEntity outgoingExecution : outgoingExecutions) {
            // The rows all belong to the original execution, so comparing the first row's current
            // execution id skips the reused execution. Each new child gets a copy of every row.
            if (!hiUserActInstEntities.isEmpty() && !(hiUserActInstEntities.get(0).getCurrentExecutionId().longValue() == outgoingExecution.getId().longValue())) {
                for (HiUserActInstEntity i : hiUserActInstEntities) {
                    copyAndInsertHiUserInst(i, outgoingExecution, commandContext);
                }
            }
            // Continuation is planned for each execution in flow order; the agenda runs these
            // later, not inline.
            Context.getAgenda().planContinueProcessOperation(outgoingExecution);
        }

    }

    /**
     * nextNodeId is a comma-separated list of targets inside a fork, for example "A,B". One
     * dynamic flow is synthesized per target, the skip target is passed on, and each target's last
     * assignee is gathered as a dynamic participant. After the loop the fork's enter cycle is
     * bumped and the survive count is set to the number of flows. Example: with the stored cycle
     * at 2, the join flag becomes "F$3$J" and the survive count 2.
     */
    private void dealRejectToForkInner(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows, String nextNodeId,
                                       ExecutionEntity proinst) {
        Long procInstId = execution.getProcessInstanceId();
        Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), procInstId);
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        // The same map is passed to every createDynProcess call; only the "nextnodeid" entry is
        // overwritten on each pass.
        Map<String, Object> params = new HashMap<String, Object>(16);

        NodeForkJoinModel nextNodeModel = null;
        // The skip target is looked up with the whole list as the key prefix. For "A,B" the key is
        // "A,B-<suffix>", not one key per target.
        String skipToNode = DynamicFlowUtil.getDynamicVariableValue(execution,
                String.format("%s-%s", nextNodeId, VariableConstants.NODE_REJECTTOFORKINNERANDSKIP));
        HistoricActivityInstanceEntityManager hiActInstManager = commandContext.getHistoricActivityInstanceEntityManager();
        boolean isSkip = WfUtils.isNotEmpty(skipToNode);

        List<Map<String, String>> dynamicPant = new ArrayList<>();
        // The split is on a literal comma; targets are not trimmed, so spaces around ids stay part
        // of the id.
        for (String _nextNodeId : nextNodeId.split("\\,")) {
            params.put("nextnodeid", _nextNodeId);
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode,
                    VariableConstants.DYNTYPE_SEQUENCEFLOW, params);
            outgoingSequenceFlows.add(dynSequenceFlow);

            // Reassigned on each pass, so only the last target's fork model drives the cycle and
            // survive-count update after the loop.
            nextNodeModel = models.get(_nextNodeId);
            if (isSkip) {
                String key = String.format("%s_%s", _nextNodeId, VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
                // Stored on the process instance as "<target>_<suffix>" with the value
                // "<target>-<skipToNode>". transmitRejectInnerVar later moves this marker onward
                // along the flows.
                proinst.setVariable(key, String.format("%s-%s", _nextNodeId, skipToNode));
            }

            List<HistoricActivityInstanceEntity> actInsts = hiActInstManager.findByActivityId(procInstId, _nextNodeId);
            if (!actInsts.isEmpty()) {
                Long assigneeId = null;
                // The last qualifying history entry wins. Entries of type YunzhijiaTask, and
                // AuditTask entries whose execution type is skip, are ignored.
                for (HistoricActivityInstanceEntity actInst : actInsts) {
                    String activityType = actInst.getActivityType();

                    if (!"YunzhijiaTask".equals(activityType) && !("AuditTask".equals(activityType) && "skip".equals(actInst.getExecutionType()))) {
                        assigneeId = actInst.getAssigneeId();
                    }
                }
                // A target without a qualifying assignee gets no participant entry; it is left out
                // rather than sent with empty user ids.
                if (WfUtils.isNotEmpty(assigneeId)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("nodeId", _nextNodeId);
                    map.put("userIds", String.valueOf(assigneeId));
                    dynamicPant.add(map);
                }
            }
        }
        // Written as a transient local on the current task, so this path expects the execution to
        // have a current task.
        execution.getCurrentTask().setTransientVariableLocal(VariableConstants.DYNPARTICIPANT,
                SerializationUtils.toJsonString(dynamicPant));
        if (nextNodeModel != null) {
            // 处理分叉相关set结果
            String forkNodeId = nextNodeModel.getLatestForkNode();
            // The counter goes up before the join flag is built. A re-entry therefore gets a fresh
            // "fork$cycle$join" flag and does not reuse the previous cycle's survive count.
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            cycle++;
            ForkJoinUtils.setEnterForkCycle(forkNodeId, proinst, cycle);
            String joinFlag = String.format("%s$%s$%s", forkNodeId, cycle, nextNodeModel.getLatestJoinNode());

            // The join expects as many survivors as flows synthesized for the comma list.
            ForkJoinUtils.setNoOfShouldSurvive(joinFlag, proinst, outgoingSequenceFlows.size());
            ForkJoinUtils.setForkResult(flowNode, outgoingSequenceFlows, proinst);
        }
    }

    /**
     * Runs after the flows are chosen. With a current task, a join node with the
     * enter-when-all-arrive in-set records a reject key, a reject audit marks the other branches
     * ended, and the fork result is updated with the audit type. Without a task, only a call
     * activity in dynamic reject mode is handled, and it is treated as a reject.
     */
    private void setRejectKeyForkResultAndOtherBranchsIfNeed(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows,
                                                             String nextNodeId, ExecutionEntity proinst) {
        Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        String auditType = "";
        if (execution.getCurrentTask() != null) {
            // The task variable may be absent, in which case auditType is null and neither
            // "reject" comparison matches.
            auditType = (String) execution.getCurrentTask().getVariable(VariableConstants.AUDITTYPE);
            if (flowNode.getJoin() != null && flowNode.getJoin() && FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())) {
                // 标记驳回走向的join node，但未实际进入
                ForkJoinUtils.setJoinNodeRejectKey(process, flowNode, proinst);
            }
            if ("reject".equals(auditType)) {
                // 标记其他正常分支为结束
                ForkJoinUtils.markOtherBranchsEnd(process, flowNode, execution, outgoingSequenceFlows);
            }
            // 更新分叉节点结果
            ForkJoinUtils.updateForkResultVar(flowNode, proinst, process, auditType, nextNodeId);// 返回同意和驳回结果
        } else if (flowNode instanceof CallActivity && VariableConstants.DYNTYPE_REJECT.equals(DynamicFlowUtil.getDynamicType(execution))) {
            // 标记其他正常分支为结束
            ForkJoinUtils.markOtherBranchsEnd(process, flowNode, execution, outgoingSequenceFlows);
            // 更新分叉节点结果
            ForkJoinUtils.updateForkResultVar(flowNode, proinst, process, "reject", nextNodeId);// 子流程驳回的更新结果
        }
    }

    /**
     * Picks the flows leaving a leave-when-all-meet fork and keeps the cycle bookkeeping. On a
     * re-entry, when the pass type after an inner reject is reject and the previous cycle left a
     * join reject key, only the rejected path is taken again. The list passed in is filtered in
     * place, and restored from a clone if nothing survives. The result is assumed to be non-empty.
     */
    private List<SequenceFlow> dealForkNodeLeave(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows,
                                                 ExecutionEntity proinst) {
        SequenceFlow curSequenceFlow;
        Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId());
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        String flowNodeId = flowNode.getId();
        int enteredCycle = ForkJoinUtils.getEnterForkCycle(flowNodeId, proinst); // 进入分叉次数,0开始
        // tmp keeps the stored count. The following pre-increment makes enteredCycle the count for
        // this entry; the reject filter applies only from the second entry on, when it is greater
        // than 1.
        int tmp = enteredCycle;
        // 再次进入分叉，且内部驳回后按驳回方式通过
        if (++enteredCycle > 1 && "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
            // 已经驳回过
            String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNodeId, tmp, proinst);
            // The key is read for the previous cycle (tmp). No key means no reject happened in
            // that cycle, so all flows stay.
            if (WfUtils.isNotEmpty(joinRejectKey)) {
                // Removing through the iterator changes the caller's list. The clone gets every
                // visited flow, so it ends up holding the full original list for the restore
                // below.
                Iterator<SequenceFlow> iter = outgoingSequenceFlows.iterator();
                List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>(outgoingSequenceFlows.size());
                FlowNode rejectNode = (FlowNode) process.getFlowElement(joinRejectKey);
                // A key naming a real inner node (not a "JOIN_" key) keeps only flows whose target
                // lies in the same fork structure as the reject node.
                if ((!joinRejectKey.startsWith("JOIN_")) && (rejectNode != null)) { // 驳回到分叉内部节点
                    NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                    String targetStructure = rejectNodeModel.getForkStructure();
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String tmpId = s.getTargetFlowElement().getId();
                        // Targets without a fork model are removed, and so are targets in another
                        // structure.
                        if (models.get(tmpId) != null && targetStructure.equals(models.get(tmpId).getForkStructure())) {
                            continue;
                        }
                        iter.remove();
                    }
                    // Going back to tmp means the counter is not persisted below. Rejecting to an
                    // inner node counts as the same cycle, not a new entry.
                    enteredCycle--;// 恢复
                } else {
                    // Otherwise only flows whose recorded fork result for the previous cycle is
                    // "reject" are followed again.
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String val = ForkJoinUtils.getItemForkResult(flowNodeId, s.getTargetFlowElement().getId(), tmp,
                                proinst);
                        if (!"reject".equals(val)) {
                            iter.remove();
                        }
                    }
                }
                // If filtering removed every flow, all original flows are taken again rather than
                // leaving with none.
                if (outgoingSequenceFlows.isEmpty()) {
                    // 没有找出到驳回的路径
                    outgoingSequenceFlows = outgoingSequenceFlowsClone; // 恢复
                }
            }
        }
        // Only the first flow's target decides whether the fork is entered directly, so the whole
        // list is judged by it.
        curSequenceFlow = outgoingSequenceFlows.get(0);
        String targetNodeId = curSequenceFlow.getTargetFlowElement().getId();
        NodeForkJoinModel nextNodeModel = models.get(targetNodeId);
        // True when the first target's nearest enclosing fork is this node, meaning the flows lead
        // straight into this fork's branches.
        boolean enterForkInner = (nextNodeModel != null) && flowNodeId.equals(nextNodeModel.getLatestForkNode());
        // The counter changed: persist it, register the survive count and fork results for the new
        // join flag, and clear the previous cycle's reject key.
        if (tmp != enteredCycle) {
            ForkJoinUtils.setEnterForkCycle(flowNodeId, proinst, enteredCycle);
            if (enterForkInner) {
                // Example: fork "F1" on its second entry with join "J1" gives the flag "F1$2$J1",
                // and the survive count is the number of chosen flows.
                String joinFlag = String.format("%s$%s$%s", flowNodeId, enteredCycle, nextNodeModel.getLatestJoinNode());
                ForkJoinUtils.setNoOfShouldSurvive(joinFlag, proinst, outgoingSequenceFlows.size());
                ForkJoinUtils.setForkResult(flowNode, outgoingSequenceFlows, proinst);
            }
            ForkJoinUtils.removeJoinNodeRejectKey(flowNodeId, tmp, proinst);
        } else if (enterForkInner) {
            ForkJoinUtils.removeJoinNodeRejectKey(flowNodeId, tmp, proinst);
        }
        return outgoingSequenceFlows;
    }

    /**
     * The current execution is reused for the first flow, with its task unlinked. Each further
     * flow gets a new child execution placed on that flow. Reject-into-fork markers are passed
     * from source to target for every flow, and after that the node's own markers are deleted.
     */
    private List<ExecutionEntity> getOutgoingExecutions(FlowNode flowNode, List<SequenceFlow> outgoingSequenceFlows,
                                                        String nextNodeId) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        // The capacity is sized from the modeled flows; the list grows if more flows were
        // synthesized.
        List<ExecutionEntity> outgoingExecutions = new ArrayList<>(flowNode.getOutgoingFlows().size());

        // The first chosen flow becomes the current element of the existing execution.
        execution.setCurrentFlowElement(outgoingSequenceFlows.get(0));
        execution.setActive(true);
        DynamicFlowUtil.transferDynInfo(execution, flowNode, nextNodeId);

        // 清除当前任务
        if (execution.getCurrentTask() != null) {
            // The task link is cleared in memory and persisted, so the execution no longer points
            // at the finished task.
            execution.setCurrentTask(null);
            execution.setCurrentTaskId(null);
            commandContext.getExecutionEntityManager().update(execution);
        }
        // Run for the first flow here and for each extra flow in the loop; the node's own markers
        // are removed only after all flows have been handled.
        transmitRejectInnerVar(outgoingSequenceFlows.get(0));
        outgoingExecutions.add(execution);

        // 创建分叉路径的新的executions
        if (outgoingSequenceFlows.size() > 1) {
            for (int i = 1; i < outgoingSequenceFlows.size(); i++) {
                // Branch executions are created as siblings under the parent. When the execution
                // has no parent they become its children.
                ExecutionEntity parent = execution.getParentId() != null ? execution.getParent() : execution;

                ExecutionEntity outgoingExecutionEntity = commandContext.getExecutionEntityManager().createChildExecution(parent);
                // New branches carry the current activity instance id of the execution they split
                // from.
                outgoingExecutionEntity.setCurrentActInstId(execution.getCurrentActInstId());

                SequenceFlow outgoingSequenceFlow = outgoingSequenceFlows.get(i);
                outgoingExecutionEntity.setCurrentFlowElement(outgoingSequenceFlow);
                executionEntityManager.update(outgoingExecutionEntity);

                outgoingExecutions.add(outgoingExecutionEntity);
                transmitRejectInnerVar(outgoingSequenceFlow);
            }
        }
        // Deletes persisted variables named "<thisNodeId>_<suffix>" for the process instance, so
        // the marker ends up only under the target ids.
        removeRejectInnerSkipVars(flowNode);
        return outgoingExecutions;
    }

    /**
     * Removal goes through a query on process instance id and variable name and deletes each
     * match, covering any duplicates.
     */
    private void removeRejectInnerSkipVars(FlowNode flowNode) {
        String rejectToForkInnerAndSkipkey = String.format("%s_%s", flowNode.getId(),
                VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
        List<VariableInstanceEntity> vs = commandContext.getVariableInstanceEntityManager()
                .findByQueryFilters(
                        new QFilter[] {
                                new QFilter("processInstanceId", "=", execution.getProcessInstanceId()),
                                new QFilter("name", "=", rejectToForkInnerAndSkipkey) });
        for (VariableInstanceEntity v : vs) {
            commandContext.getVariableInstanceEntityManager().delete(v);
        }
    }

    /**
     * Copies the process-instance variable "<source>_<suffix>" to "<target>_<suffix>". Example:
     * source "N1" holding "N2-N5" gives "N2_<suffix>" = "N2-N5". The source entry stays until
     * removeRejectInnerSkipVars runs.
     */
    private void transmitRejectInnerVar(SequenceFlow sequenceFlow) {
        // 传递驳回内联分叉及跳转的变量至下分支
        FlowElement sourceFlowElement = sequenceFlow.getSourceFlowElement();
        FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
        // Flows without a source element are skipped. The target element is used without a null
        // check.
        if (sourceFlowElement != null) {
            String rejectToForkInnerAndSkipkey = String.format("%s_%s", sourceFlowElement.getId(),
                    VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
            String rejectInnerInfo = (String) execution.getProcessInstance().getVariable(rejectToForkInnerAndSkipkey);
            if (WfUtils.isNotEmpty(rejectInnerInfo)) {
                String newKey = String.format("%s_%s", targetFlowElement.getId(),
                        VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
                execution.getProcessInstance().setVariable(newKey, rejectInnerInfo);
            }
        }
    }

    /**
     * Builds the statically chosen flows. Judge-task targets follow the judge task's result, an
     * enabled skip expression decides by itself, and the rest go by condition and
     * evaluateConditions. The default flow is a fallback, and the result is then narrowed by the
     * custom next node.
     */
    private List<SequenceFlow> getLeaveOutgoingSequenceFlows(FlowNode flowNode,
                                                             List<SequenceFlow> outgoingSequenceFlows, String nextNodeId) {
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        List<SequenceFlow> outgoingFlows = getOutgoingFlows(flowNode);
        for (SequenceFlow sequenceFlow : outgoingFlows) {
            // Flows off the start path are dropped only when the node has several candidate flows;
            // a single flow is never filtered here.
            if (outgoingFlows.size() > 1 && !BizFlowUtil.isSequenceFlowInStartPath(execution, flowNode, sequenceFlow)) {
                logger.debug(String.format("SequenceFlow %s is not in the start path. FlowNode: %s ExecutionId: %s", sequenceFlow.getId(), flowNode.getId(), execution.getId()));
                continue;
            }
            // A judge-task target is decided by the judge task's own condition. With the
            // leave-when-first-one out-set, the first match stops the scan, and the flows were
            // sorted by judge-task sequence in getOutgoingFlows.
            if (sequenceFlow.getTargetFlowElement() instanceof JudgeTask) {
                JudgeTask judgeTask = (JudgeTask) sequenceFlow.getTargetFlowElement();
                if (judgeTask.hasTrueCondition(execution)) {
                    //如果连线上有判断任务并且判断成功，则允许通过，否则跳过
                    outgoingSequenceFlows.add(sequenceFlow);
                    if (FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(flowNode.getOutSet())) {//拿到最高优先级的可执行节点
                        break;
                    }
                }
                // Judge-task targets never fall through to skip-expression or condition
                // evaluation, whether or not they matched.
                continue;
            }
            String skipExpressionString = sequenceFlow.getSkipExpression();
            // With an enabled skip expression the flow is taken when it is the node's only modeled
            // outgoing flow, or when the expression says to skip.
            if (SkipExpressionUtil.isSkipExpressionEnabled(execution, skipExpressionString)) {
                if (flowNode.getOutgoingFlows().size() == 1
                        || SkipExpressionUtil.shouldSkipFlowElement(commandContext, execution, skipExpressionString)) {
                    outgoingSequenceFlows.add(sequenceFlow);
                }
            } else {
                boolean hasTrueCondition = false;
                // Conditions are evaluated in the current task's scope when there is a task,
                // otherwise in the execution's scope.
                if (execution.getCurrentTask() != null) {
                    hasTrueCondition = ConditionUtil.hasTrueCondition(sequenceFlow, execution.getCurrentTask());
                } else {
                    hasTrueCondition = ConditionUtil.hasTrueCondition(sequenceFlow, execution);
                }

                // Example with evaluateConditions true: flows f1 (default), f2 (true) and f3
                // (false) give [f2]. If only f1 is true, the list stays empty and the fallback
                // below picks f1. With evaluateConditions false, all three are taken.
                if ((!evaluateConditions) || (evaluateConditions && hasTrueCondition && (defaultSequenceFlowId == null
                        || !defaultSequenceFlowId.equals(sequenceFlow.getId())))) {
                    outgoingSequenceFlows.add(sequenceFlow);
                }
                String expression = sequenceFlow.getConditionalRule() == null ? ""
                        : sequenceFlow.getConditionalRule().getExpression();
                logger.debug(String.format("%s-%s-%s-%s", flowNode.getId(), expression, hasTrueCondition,
                        sequenceFlow.getOrignalExpression()));
            }
        }

        // The default flow is looked up among the modeled flows, not among a free-flow list, and
        // only when condition evaluation is on.
        if (outgoingSequenceFlows.isEmpty() && evaluateConditions && defaultSequenceFlowId != null) {
            for (SequenceFlow outgoingSequenceFlow : flowNode.getOutgoingFlows()) {
                if (defaultSequenceFlowId.equals(outgoingSequenceFlow.getId())) {
                    outgoingSequenceFlows.add(outgoingSequenceFlow);
                    break;
                }
            }
        }
        return filterOutgoingFlowsByNextNode(flowNode, outgoingSequenceFlows, nextNodeId);
    }

    /**
     * Fills in a next node when none is set. With a task, the default reject target is computed
     * and kept. For a call activity in dynamic reject mode, the first user task of the main
     * process is used. For an audit task with a static next node, a reject decision is marked as a
     * dynamic reject. The possibly updated id is returned.
     */
    private String recalculateNextNodeIdIfNeed(FlowNode flowNode, String nextNodeId) {
        if (execution.getCurrentTask() != null && WfUtils.isEmpty(nextNodeId)) {
            // Writes transient task variables that getCustomNextNodeId reads back on the next
            // line, so the two calls must stay in this order.
            setDefaultRejectNodeAndParticipant(flowNode);
            nextNodeId = DynamicFlowUtil.getCustomNextNodeId(execution);
            if (WfUtils.isNotEmpty(nextNodeId)) {
                // A default reject target that is found is also stored as a local task variable
                // under NEXTNODEID.
                execution.getCurrentTask().setVariableLocal(VariableConstants.NEXTNODEID, nextNodeId);
            }
        } else if (flowNode instanceof CallActivity && WfUtils.isEmpty(nextNodeId)
                && VariableConstants.DYNTYPE_REJECT.equals(DynamicFlowUtil.getDynamicType(execution))) {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId());
            // Without a model, or when the main process has no user task, nextNodeId stays empty.
            if (bpmnModel != null) {
                Process process = bpmnModel.getMainProcess();
                UserTask userTask = BpmnModelUtil.getFirstUserTask(process);
                if (userTask != null) {
                    nextNodeId = userTask.getId();
                    execution.setVariableLocal(VariableConstants.NEXTNODEID, nextNodeId);
                }

            }
        } else if (WfUtils.isEmpty(DynamicFlowUtil.getDynamicType(execution)) && // 是否满足静态的驳回退
                WfUtils.isNotEmpty(nextNodeId) && flowNode instanceof AuditTask) {
            // This branch reads the current task's local variables, so it expects a task to be
            // present.
            AuditTask task = (AuditTask) flowNode;
            String auditNum = (String) execution.getCurrentTask().getVariableLocal(VariableConstants.AUDITNUMBER);
            if (task.isDynamicReject() && auditNum != null) {
                List<DecisionOption> options = task.getDecisionOptions();
                // Option numbers are compared case-insensitively. A matching option that is not a
                // reject does not stop the loop, which keeps looking for another option with the
                // same number.
                for (DecisionOption option : options) {
                    if (auditNum.equalsIgnoreCase(option.getNumber())) {
                        if ("reject".equals(option.getAuditType())) {
                            // 标记为动态驳回
                            execution.getCurrentTask().setTransientVariableLocal(VariableConstants.DYNTYPE,
                                    VariableConstants.DYNTYPE_REJECT);
                            break;
                        }
                    }
                }
            }
        }
        return nextNodeId;
    }

    /**
     * Returns the modeled flows, or the flows produced for a free flow. With the
     * leave-when-first-one out-set the result is sorted by judge-task sequence.
     */
    private List<SequenceFlow> getOutgoingFlows(FlowNode flowNode) {
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (DynamicFlowUtil.isFreeFlow(execution)) {
            // 查询自由流下节点前的内容
            String freeFlowNodeKey = DynamicFlowUtil.getFreeFlowNode(execution.getActivityId());
            Map<String, Object> params = new HashMap<>();
            params.put(VariableConstants.FREEFLOWSOURCE, VariableConstants.FREEFLOWSOURCE_PLUGIN);
            // The free-flow model is read from an execution variable whose key is derived from the
            // current activity id.
            params.put(VariableConstants.FREEFLOWMODELSTR, execution.getVariable(freeFlowNodeKey));
            DynProcessProcessorHelper.createDynProcess(execution, flowNode,
                    VariableConstants.DYNTYPE_FREEFLOW_AFTERNODE, params);
            // createDynProcess uses the params map as an output too: the flows come back under
            // "sequenceFlows". Anything that is not a List leaves the modeled flows in place.
            Object tmpSequenceFlows = params.get("sequenceFlows");
            if (tmpSequenceFlows instanceof List) {
                outgoingFlows = (List<SequenceFlow>) tmpSequenceFlows;
            }
            // The free-flow variable is removed after use, so a later pass does not apply the same
            // free flow again.
            execution.removeVariable(freeFlowNodeKey);
        }
        if (FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(flowNode.getOutSet())) {
            return BpmnModelUtil.sortOutgoingFlowsByJudgeTaskSeq(outgoingFlows);
        }
        return outgoingFlows;
    }

    /**
     * Call activities get their own rules. For other nodes, a non-empty choice plus a custom next
     * node is narrowed to the one flow that targets that node, or replaced with a synthesized
     * dynamic flow.
     */
    private List<SequenceFlow> filterOutgoingFlowsByNextNode(FlowNode flowNode,
                                                             List<SequenceFlow> outgoingSequenceFlows, String nextNodeId) {
        // 如果执行的节点是子流程，需要特殊处理
        if (flowNode instanceof CallActivity) {
            return filterOutgoingFlowsForCallActivity((CallActivity) flowNode, outgoingSequenceFlows, nextNodeId);
        }

        // 可能为空的场景下，针对动态流转覆盖下流转的节点（自由流）
        if (!outgoingSequenceFlows.isEmpty() && WfUtils.isNotEmpty(nextNodeId)) {
            // The only case that blocks the override is a reject from the current node on an audit
            // task without dynamic reject. There the candidates stay unchanged unless it is a
            // forced Yunzhijia reject.
            boolean canGoNextNode = (!DynamicFlowUtil.isRejectFromCurNode(execution)
                    || !(flowNode instanceof AuditTask) || ((AuditTask) flowNode).isDynamicReject());
            // Reads a variable of the current task, so this expects a task whenever the node is a
            // YunzhijiaTask.
            boolean isForcerReject = ((flowNode instanceof YunzhijiaTask)
                    && "forceReject".equals(execution.getCurrentTask().getVariable(VariableConstants.DECISIONSCENE)));
            if (canGoNextNode || isForcerReject) {
                SequenceFlow outSequenceFlow = null;
                for (SequenceFlow sequenceFlow : outgoingSequenceFlows) {
                    // 为兼容old设计，nextnodeid 可能需要重新去找连线
                    if (sequenceFlow.getTargetRef().equals(nextNodeId)) {
                        outSequenceFlow = sequenceFlow;
                        break;
                    }
                }
                // A new list is built, and the caller's list is left as it was.
                outgoingSequenceFlows = new ArrayList<>();
                if (outSequenceFlow != null) {
                    outgoingSequenceFlows.add(outSequenceFlow);
                } else {
                    // 针对冗余节点的处理
                    SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution,
                            flowNode, VariableConstants.DYNTYPE_SEQUENCEFLOW, null);
                    // No candidate reaches the next node, so a dynamic flow replaces them all.
                    outgoingSequenceFlows.add(dynSequenceFlow);
                }
            }
        }

        return outgoingSequenceFlows;
    }

    /**
     * 子流程节点获取外出流程的方法需要特殊处理
     *
     * @param callActivity
     * @return
     */
    private List<SequenceFlow> filterOutgoingFlowsForCallActivity(CallActivity callActivity,
                                                                  List<SequenceFlow> outgoingSequenceFlows, String nextNodeId) {
        // 如果子流程节点，没有下一个节点，则原有的设计不变
        if (WfUtils.isEmpty(nextNodeId)) {
            return outgoingSequenceFlows;
        }

        // 当子流程本身没有下一节点，并且不是从子流程节点驳回，则忽略，按原有设计处理
        if (outgoingSequenceFlows.isEmpty() && !DynamicFlowUtil.isRejectFromCallActivity(execution)) {
            return outgoingSequenceFlows;
        }
        // 当子流程本身有下一节点，从子流程节点驳回但未启用动态驳回，忽略，按原有设计处理
        if (!outgoingSequenceFlows.isEmpty() && DynamicFlowUtil.isRejectFromCallActivity(execution)
                && !callActivity.isDynamicReject()) {
            return outgoingSequenceFlows;
        }

        // 根据动态计算出的下一节点，找到到下一节点的路径
        SequenceFlow outSequenceFlow = null;
        // Same target match as for ordinary nodes. It is reached when there are candidates and a
        // dynamic-reject call activity, or no candidates and a reject from the call activity.
        for (SequenceFlow sequenceFlow : outgoingSequenceFlows) {
            // 为兼容old设计，nextnodeid 可能需要重新去找连线
            if (sequenceFlow.getTargetRef().equals(nextNodeId)) {
                outSequenceFlow = sequenceFlow;
                break;
            }
        }
        // The result is a one-element list: either the matching flow or a synthesized one.
        outgoingSequenceFlows = new ArrayList<>();
        if (outSequenceFlow != null) {
            outgoingSequenceFlows.add(outSequenceFlow);
        } else {
            // The target id is passed explicitly only for a reject from the call activity;
            // otherwise params stays null.
            Map<String, Object> params = null;
            if (DynamicFlowUtil.isRejectFromCallActivity(execution)) {
                params = new HashMap<>(1);
                params.put("nextnodeid", nextNodeId);
            }
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution,
                    callActivity, VariableConstants.DYNTYPE_SEQUENCEFLOW, params);
            outgoingSequenceFlows.add(dynSequenceFlow);
        }
        return outgoingSequenceFlows;
    }

    /**
     * Copies a history row for a new branch. Every field is taken from the source row except the
     * current execution id, which becomes the new branch's id. The node names are copied as their
     * getLocaleValue() strings.
     */
    private void copyAndInsertHiUserInst(HiUserActInstEntity i, ExecutionEntity outgoingExecution,
                                         CommandContext commandContext) {
        HiUserActInstEntity newUserInst = commandContext.getHiUserActInstEntityManager().create();
        newUserInst.setBusinesskey(i.getBusinesskey());
        newUserInst.setCurrentActId(i.getCurrentActId());
        newUserInst.setCurrentActinstId(i.getCurrentActinstId());
        // 修改execution id
        newUserInst.setCurrentExecutionId(outgoingExecution.getId());
        newUserInst.setCurrentNodeName(i.getCurrentNodeName().getLocaleValue());
        newUserInst.setExecutionId(i.getExecutionId());
        newUserInst.setJoinFlag(i.getJoinFlag());
        newUserInst.setLastNodeActinstId(i.getLastNodeActinstId());
        newUserInst.setLastNodeCid(i.getLastNodeCid());
        newUserInst.setLastNodeName(i.getLastNodeName().getLocaleValue());
        newUserInst.setLastUserNodeActId(i.getLastUserNodeActId());
        newUserInst.setPathJson(i.getPathJson());
        newUserInst.setProinstId(i.getProinstId());
        newUserInst.setTaskId(i.getTaskId());

        // 插入
        commandContext.getHiUserActInstEntityManager().insert(newUserInst);
    }

    /**
     * Returns the first modeled flow from the node to elemId whose condition holds; a flow with an
     * empty condition counts as true. Audit tasks with dynamic reject evaluate the original
     * expression instead of the condition expression. Returns null when no flow qualifies.
     */
    private SequenceFlow findSuitableSequence(FlowNode flowNode, String elemId) {
        SequenceFlow ret = null;
        // Conditions are evaluated in the current task's scope when there is a task, otherwise in
        // the execution's scope.
        VariableScope scope = execution;
        if (execution.getCurrentTask() != null) {
            scope = execution.getCurrentTask();
        }
        boolean isDynamicReject = (flowNode instanceof AuditTask && ((AuditTask) flowNode).isDynamicReject());
        String markKey = "";

        for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {

            // Flows with no target, or with another target, are skipped.
            if (sequenceFlow.getTargetRef() == null || !sequenceFlow.getTargetRef().equals(elemId)) {
                continue;
            }
            boolean hasTrueCondition = false;
            String condition = (isDynamicReject ? sequenceFlow.getOrignalExpression()
                    : sequenceFlow.getConditionExpression());

            if (WfUtils.isNotEmpty(condition)) {
                // The evaluation key is built from the node number and the flow id, and passed
                // along with the condition.
                markKey = ConditionUtil.getConInstKey(flowNode.getNumber(), sequenceFlow.getId());
                hasTrueCondition = ConditionUtil.hasTrueCondition(condition, scope, markKey);
            } else {
                hasTrueCondition = true;
            }

            if (hasTrueCondition) {
                ret = sequenceFlow;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the item id of the first upper-level node recorded for the current task, or null
     * when there is none.
     */
    private String getRejectPreNode(FlowNode flowNode) {
        List<SelectNodesModel> selectNodesModels = DynamicFlowUtil.getUpperLevel(execution.getCurrentTask());
        if (selectNodesModels != null && selectNodesModels.size() > 0) {
            SelectNodesModel selectNodesModel = selectNodesModels.get(0);
            return selectNodesModel.getItemId();
        } else {
            logger.debug("get reject previous Node is null ,please contact admin ");
            return null;
        }
    }

    /**
     * Sets the default reject target as transient task variables; it is called only when a task
     * exists and no next node is set. It applies to audit tasks with dynamic reject or with the
     * back-to-reject-node dynamic type. A reject option matching the chosen audit number fixes
     * NEXTNODEID, DYNTYPE, DYNTYPENAME and, unless the terminal is the API, DYNPARTICIPANT.
     * Returns whether a default was set; if none was, NEXTNODEID is cleared.
     */
    private boolean setDefaultRejectNodeAndParticipant(FlowNode flowNode) {
        boolean defRejectNode = false;

        if (flowNode instanceof AuditTask) {
            AuditTask task = (AuditTask) flowNode;
            String dynType = DynamicFlowUtil.getDynamicType(execution);
            if (task.isDynamicReject() || VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(dynType)) {
                // 设默认驳回动态节点变量
                TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
                // Computed up front for the back-to-reject-node and Yunzhijia cases; the explicit
                // reject-option path does not use it.
                String rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(),
                        execution.getCurrentActInstId());
                String auditNum = (String) execution.getCurrentTask().getVariableLocal(VariableConstants.AUDITNUMBER);
                if (auditNum != null) {
                    List<DecisionOption> options = task.getDecisionOptions();
                    for (DecisionOption option : options) {
                        // Only reject-type options are considered. The option number must match
                        // the task's audit number, compared case-insensitively.
                        if ("reject".equalsIgnoreCase(option.getAuditType())) {
                            if (auditNum.equalsIgnoreCase(option.getNumber())
                                    && ((option.getRejectOptions() != null && option.getRejectOptions().size() > 0)
                                    || "rejectToPreAuditNode".equals(option.getDecisionScene()))) {
                                // 如果指定了动态节点,就进入动态节点!
                                String nextNode = null;
                                // The reject-to-previous-audit-node scene takes precedence over
                                // the listed reject options and uses the first upper-level node.
                                if ("rejectToPreAuditNode".equals(option.getDecisionScene())) {
                                    nextNode = getRejectPreNode(flowNode);
                                } else {
                                    if (option.getRejectOptions() != null && option.getRejectOptions().size() > 0) {
                                        // With several reject options, only the first item id is
                                        // used.
                                        nextNode = option.getRejectOptions().get(0).getItemId();
                                    }
                                }
                                if (nextNode != null) {
                                    defRejectNode = true;
                                    execution.getCurrentTask().setTransientVariableLocal(VariableConstants.DYNTYPE,
                                            VariableConstants.DYNTYPE_REJECT);
                                    execution.getCurrentTask().setTransientVariableLocal(
                                            VariableConstants.NEXTNODEID, nextNode);
                                    execution.getCurrentTask().setTransientVariableLocal(VariableConstants.DYNTYPENAME,
                                            ResManager.loadKDString("驳回", "TakeOutgoingSequenceFlowsOperation_2",
                                                    "bos-wf-engine", new Object[0]));
                                    // 如果是外线事件触发引擎，则不需要传暂存的参与人,控制回退参与人
                                    String terminal = (String) execution.getCurrentTask().getVariable(VariableConstants.TERMINAL);
                                    // For API terminals no participant is preset and the loop does
                                    // not break here, so later options are still scanned.
                                    if (!VariableConstants.TERMIAL_API.equals(terminal)) {
                                        List<HistoricActivityInstanceEntity> nodes = ParticipantHelper.getHisActForParticipantFromHiActivity(
                                                commandContext, execution.getProcessInstanceId(), nextNode);
                                        HistoricActivityInstanceEntity hiActivity = ParticipantHelper
                                                .getUserIdsAndTaskIdsForParticipantFromHiActivity(nodes);
                                        Long userId = null;
                                        if (hiActivity != null) {
                                            userId = hiActivity.getAssigneeId();
                                        }
                                        Map<String, String> map = new HashMap<>();
                                        map.put("nodeId", nextNode);
                                        // An empty userIds string is written when the history
                                        // gives no assignee, so the entry is still present for the
                                        // target node.
                                        map.put("userIds", userId == null ? "" : String.valueOf(userId));
                                        List<Map<String, String>> ret = new ArrayList<>();
                                        ret.add(map);
                                        execution.getCurrentTask().setTransientVariableLocal(
                                                VariableConstants.DYNPARTICIPANT,
                                                SerializationUtils.toJsonString(ret));
                                        break;
                                    }
                                }
                            } else {
                                // A matching reject option without targets: in back-to-reject-node
                                // mode the reject node from TaskHelper becomes the next node.
                                if (VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(dynType)) {// 驳回退
                                    defRejectNode = true;
                                    execution.getCurrentTask().setTransientVariableLocal(
                                            VariableConstants.NEXTNODEID, rejectNodeId);
                                } else if (VariableConstants.DYNTYPE_REJECT.equals(dynType) && taskHelper
                                        .isRejectBackToNode(commandContext, execution.getCurrentTask())) {
                                    // A dynamic reject that goes back to the node counts as a
                                    // default target. NEXTNODEID is set only when the participant
                                    // calculator reports a Yunzhijia agree.
                                    defRejectNode = true;
                                    // 如果进入云之家同意处理, 处理时并设置behavior回退行为人默认的节点
                                    ParticipantCalculator participantCalculator = commandContext
                                            .getProcessEngineConfiguration().getParticipantCalculator();
                                    if (participantCalculator.isYunzhjiaTaskAgree(execution)) {
                                        execution.getCurrentTask().setTransientVariableLocal(
                                                VariableConstants.NEXTNODEID, rejectNodeId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // When no default applies, the NEXTNODEID transient is set to null so no stale value is
        // read back.
        if (!defRejectNode) {// 最后确保执行到
            execution.getCurrentTask().setTransientVariableLocal(VariableConstants.NEXTNODEID, null);
        }
        return defRejectNode;
    }

    /**
     * The completion condition is evaluated before leaving, against the state as it is then. The
     * node then leaves through its outgoing flows, or its execution is deleted when it has none.
     * If the condition held, the parent execution is planned to end when remaining instances are
     * cancelled, or when no other child execution is left.
     */
    protected void handleAdhocSubProcess(final FlowNode flowNode) {
        boolean completeAdhocSubProcess = false;
        final AdhocSubProcess adhocSubProcess = (AdhocSubProcess) flowNode.getParentContainer();
        if (adhocSubProcess.getCompletionCondition() != null) {
            // The evaluation key combines the node number with the literal "completion".
            final String completionConditionEvaluation = ConditionUtil.getConInstKey(flowNode.getNumber(),
                    "completion");
            if (ConditionUtil.hasTrueCondition(adhocSubProcess.getCompletionCondition(), execution,
                    completionConditionEvaluation)) {
                completeAdhocSubProcess = true;
            }
        }
        if (!flowNode.getOutgoingFlows().isEmpty()) {
            leaveFlowNode(flowNode);
        } else {
            commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(execution, null, false);
        }
        if (completeAdhocSubProcess) {
            boolean endAdhocSubProcess = true;
            if (!adhocSubProcess.isCancelRemainingInstances()) {
                // Children are fetched by the parent id. The current execution may still be in
                // that list, so it is excluded by id; any other child keeps the adhoc subprocess
                // open.
                final List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
                        .findChildExecutionsByParentExecutionId(execution.getParentId());
                for (final ExecutionEntity executionEntity : childExecutions) {
                    if (!executionEntity.getId().equals(execution.getId())) {
                        endAdhocSubProcess = false;
                        break;
                    }
                }
            }
            if (endAdhocSubProcess) {
                Context.getAgenda().planEndExecutionOperation(execution.getParent());
            }
        }
    }

    /**
     * Records the end and plans the same execution to continue from this flow; no conditions are
     * evaluated here.
     */
    protected void handleSequenceFlow(SequenceFlow sequenceFlow) {
        logger.debug(String.format("takeoutgoingfromSequenceFlow[%s]", sequenceFlow.getId()));
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        Context.getAgenda().planContinueProcessOperation(execution);
    }

    /**
     * Records the compensation execution's end, deletes it, and deactivates and persists its
     * parent. If the execution that triggered compensation still exists and shares that parent,
     * its child executions are deleted and it is deactivated too.
     */
    protected void cleanupCompensation(Long triggerCompensationExecuteExe) {
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        executionMgr.deleteExecutionAndRelatedData(execution, null, false);
        execution.getParent().setActive(false);
        executionMgr.update(execution.getParent());
        ExecutionEntity errorExecuteExecution = executionMgr.findById(triggerCompensationExecuteExe);
        // The sibling check compares parent ids, so a triggering execution under another parent is
        // left as it is.
        if (errorExecuteExecution != null && execution.getParentId().equals(errorExecuteExecution.getParentId())) {
            Collection<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
                    .findChildExecutionsByParentExecutionId(errorExecuteExecution.getId());
            for (ExecutionEntity childExecution : childExecutions) {
                commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(childExecution, null, false);
            }
            errorExecuteExecution.setActive(false);
            executionMgr.update(errorExecuteExecution);
        }
    }

    /**
     * A scoped execution that has a parent is planned for a destroy-scope operation. Otherwise,
     * for an activity with boundary events, its child executions are deleted, except those sitting
     * on cancel boundary events.
     */
    protected void cleanupExecutions(FlowElement currentFlowElement) {
        // Execution handling如果当前执行了的parent节点存在且是范围的情况下，才需要规划到删除范围操做中，否则不需要
        if (execution.getParentId() != null && execution.isScope()) { // 区域删除
            Context.getAgenda().planDestroyScopeOperation(execution);
        } else if (currentFlowElement instanceof Activity) {
            Activity activity = (Activity) currentFlowElement;
            if (CollectionUtil.isNotEmpty(activity.getBoundaryEvents())) {
                // 保留取消边界事件的子执行
                List<String> notToDeleteEvents = new ArrayList<>();
                for (BoundaryEvent event : activity.getBoundaryEvents()) {
                    // Only the first event definition of each boundary event is checked for a
                    // cancel definition.
                    if (CollectionUtil.isNotEmpty(event.getEventDefinitions())
                            && event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
                        notToDeleteEvents.add(event.getId());
                    }
                }
                Collection<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
                        .findChildExecutionsByParentExecutionId(execution.getId());
                for (ExecutionEntity childExecution : childExecutions) {
                    // Children with no current element are deleted too.
                    if (childExecution.getCurrentFlowElement() == null
                            || !notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
                        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(childExecution, null,
                                false);
                    }
                }
            }
        }
    }

    /**
     * Walks up from the parent to the first ancestor that is both a scope and of process-instance
     * type. It returns that ancestor if all its children, apart from the ignored one, have ended,
     * and null otherwise or when there is no parent.
     */
    protected ExecutionEntity findNextParentScopeExecutionWithAllEndedChildExecutions(
            ExecutionEntity executionEntity, ExecutionEntity executionEntityToIgnore) {

        if (executionEntity.getParentId() != null) {
            ExecutionEntity scopeExecutionEntity = executionEntity.getParent();
            // The loop goes on while either flag is false. It stops only at an execution that is
            // both scope and process-instance type, so getParent() must lead to one.
            while (!scopeExecutionEntity.isScope() || !scopeExecutionEntity.isProcessInstanceType()) {
                scopeExecutionEntity = scopeExecutionEntity.getParent();
            }

            if (allChildExecutionsEnded(scopeExecutionEntity, executionEntityToIgnore)) {
                return scopeExecutionEntity;
            }
        }
        return null;
    }

    /**
     * Recursive check that returns true for an empty child list. The ignored execution and its
     * whole subtree are skipped. Example: a parent with child A that has ended but has an unended
     * child B returns false.
     */
    protected boolean allChildExecutionsEnded(ExecutionEntity parentExecutionEntity,
                                              ExecutionEntity executionEntityToIgnore) {

        for (ExecutionEntity childExecutionEntity : parentExecutionEntity.getExecutions()) {
            if (executionEntityToIgnore == null || !executionEntityToIgnore.getId().equals(childExecutionEntity.getId())) {
                if (!childExecutionEntity.isEnded()) {
                    return false;
                } else if (childExecutionEntity.getExecutions() != null && childExecutionEntity.getExecutions().size() > 0) {
                    if (!allChildExecutionsEnded(childExecutionEntity, executionEntityToIgnore)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
