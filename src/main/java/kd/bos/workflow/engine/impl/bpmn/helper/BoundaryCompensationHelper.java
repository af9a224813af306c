/*
 * Handles compensation when a BpmnError is raised in a bill-driven process: it finds the
 * compensate back-set for the error code, walks back over earlier nodes one compensate task at a
 * time, and finally resumes each bill at the back node through dead-letter jobs.
 * triggerCompensation starts the chain with firstTrigger true. Each compensate task that finishes
 * re-enters through dealCompensateNodeEnd, which calls executeCompensationStepBySetp again with
 * firstTrigger false. State moves between steps only through passVars, which
 * throwCompensationEvent receives and dealCompensateNodeEnd reads back as local variables, so the
 * keys on both sides must match. When no further compensate task applies, endCompensation groups
 * the executions by business key through getAllExecutionInfos and decides, per bill, whether to
 * terminate it or queue a job.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateOperation;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillRelationInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionGroup;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 补偿帮助类<br>
 *
 */
public class BoundaryCompensationHelper {

    protected static Log logger = LogFactory.getLog(BoundaryCompensationHelper.class);

    /**
     * Returns true only when a back-set entry matches the error code; a non-ExecutionEntity input,
     * or no matching entry, returns false and compensation does nothing. The back-set lookup is
     * done on the node where the execution currently stands.
     */
    public static boolean triggerCompensation(BpmnError error, DelegateExecution execution, CommandContext commandContext) {
        if (execution instanceof ExecutionEntity) {
            ExecutionEntity e = (ExecutionEntity) execution;
            FlowElement ele = e.getCurrentFlowElement();
            ExecutionEntity superExecution = e.getSuperExecution();
            CompensateBackSet backSet = null;
            // Inside a called sub-process the lookup and every later step use the super execution
            // and its current node. The matching boundary event must therefore be attached to the
            // calling node in the parent process.
            if (superExecution != null) {
                execution = superExecution;
                ele = superExecution.getCurrentFlowElement();
                backSet = BoundaryCompensationHelper.mapperBackNode(superExecution, ele.getId(), error.getErrorNumber());
            } else {
                backSet = BoundaryCompensationHelper.mapperBackNode(e, ele.getId(), error.getErrorNumber());
            }
            // A null back-set means no compensation boundary on this node is configured for this
            // error code.
            boolean triggerCompensation = backSet != null;
            if (triggerCompensation) {
                Map<String, Object> passVars = new HashMap<String, Object>(16);
                String backNode = backSet.getBackNode();
                // Read from `execution`, which may already have been replaced by the super
                // execution, so the failing node is the calling node in that case.
                String errorOccurNode = execution.getCurrentFlowElement().getId();
                String errorCode = error.getErrorNumber();
                String exceMsg = (String) execution.getVariable(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE);
                if (WfUtils.isNotEmpty(exceMsg)) {
                    execution.removeVariables(passVars.keySet());
                }

                logger.debug(String.format("节点[%s]发生异常[%s],当前执行实例[%s],父流程[%s],回退节点[%s],异常信息[%s]", errorOccurNode, errorCode, execution, superExecution, backNode, WfUtils.getExceptionStacktrace(error)));
                // Sub-process case: the sub-process is abandoned through the agenda. The error
                // code and message are stored on the super execution instead of starting a
                // compensation walk here.
                if (superExecution != null) {
                    ILocaleString cause = WfUtils.getPromptWordLocaleString("补偿终止", "BoundaryCompensationHelper_0", "bos-wf-engine");
                    commandContext.getAgenda().planAbandonProcessOperation(e, cause, VariableConstants.DYNTYPE_COMPENSATIONABORT, null);
                    superExecution.setVariable(VariableConstants.VAR_ENTER_BOUDNRAYCOMPENSATE_ERRORCODE, error.getErrorNumber());
                    superExecution.setVariable(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE, exceMsg);
                } else {
                    // These five entries are re-read as local variables in dealCompensateNodeEnd
                    // and createDeadletterJob. The execution id is later cast to Long when it is
                    // read back.
                    passVars.put(VariableConstants.VAR_TRIGGERCOMPENSATIONEXECUTEEXE, execution.getId());
                    passVars.put(VariableConstants.VAR_COMPENSATION_ERRORCODE, errorCode);
                    passVars.put(VariableConstants.VAR_COMPENSATION_BACKNODE, backNode);
                    passVars.put(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE, WfUtils.getExceptionStacktrace(error));
                    passVars.put(VariableConstants.VAR_TRIGGERCOMPENSATIONNODE, errorOccurNode);

                    // The walk starts from the business key of the failing execution only. The key
                    // set grows or shifts only through conversion-record mapping in later steps.
                    List<String> errorPks = new ArrayList<String>(4);
                    errorPks.add(e.getBusinessKey());
                    // firstTrigger true makes the failing node itself a compensation candidate and
                    // closes this execution after the lookup.
                    executeCompensationStepBySetp((FlowNode) ele, (ExecutionEntity) execution, errorPks, errorCode, backNode, errorOccurNode, true, passVars);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every boundary event in the process, nested ones included, that is attached to eleId.
     * It returns the first CompensateBackSet of a compensate definition whose error code equals
     * code, so with several matches the scan order decides the result.
     */
    private static CompensateBackSet mapperBackNode(ExecutionEntity e, String eleId, String code) {
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(e.getProcessInstanceId());
        List<BoundaryEvent> boundaryEvents = process.findFlowElementsOfType(BoundaryEvent.class, true);
        for (BoundaryEvent event : boundaryEvents) {
            if (event.getAttachedToRefId().equals(eleId)) {
                List<EventDefinition> eventDefs = event.getEventDefinitions();
                for (EventDefinition eds : eventDefs) {
                    if (eds instanceof CompensateEventDefinition) {
                        List<CompensateBackSet> backSets = ((CompensateEventDefinition) eds).getBackSet();
                        if (backSets != null) {
                            for (CompensateBackSet bs : backSets) {
                                if (bs.getErrorCode().equals(code))
                                    return bs;
                            }
                        }
                    }
                }
            }
        }


        return null;
    }

    /**
     * 单据执行到坐标 curExecuteNode 时，产生补偿事件
     *
     * @param curExecuteNode 当前单据执行到的节点
     * @param execution      单据的执行实例
     * @param errorBizPks    发生异常的单据锁组成的主键列表
     * @param errorCode      异常代码
     * @param backNode       回退节点的id
     * @param errorOccurNode 发生异常的节点Id
     * @param firstTrigger   是否首次触发
     */
    public static void executeCompensationStepBySetp(FlowNode curExecuteNode,
                                                     ExecutionEntity execution, List<String> errorBizPks, String errorCode,
                                                     String backNode, String errorOccurNode, boolean firstTrigger, Map<String, Object> passVars) {

        logger.debug(String.format("寻找补偿事件：当前节点[%s]，进入execution[%s]，错误单据[%s]，回退节点[%s]，错误发生节点[%s]",
                curExecuteNode.getId(), execution, WfUtils.listToString(errorBizPks, ","), backNode, firstTrigger));
        //主线事件 --> 补偿事件
        Map<FlowNode, FlowNode> compensateNodesPair = BoundaryCompensationHelper.getCompensateNodesPair(curExecuteNode, execution, errorCode, backNode, firstTrigger);
        // Stays false unless a compensation event is actually thrown. False sends the walk to
        // endCompensation below.
        boolean compensated = false;
        ExecutionEntityManager executionMgr = Context.getCommandContext().getExecutionEntityManager();
        if (!compensateNodesPair.isEmpty()) {
            EventSubscriptionEntityManager eventSubMgr = Context.getCommandContext().getEventSubscriptionEntityManager();
            for (Entry<FlowNode, FlowNode> compensatePair : compensateNodesPair.entrySet()) {
                FlowNode continueMainNode = compensatePair.getKey();
                logger.debug(String.format("补偿路径[%s-%s]", continueMainNode.getId(), compensatePair.getValue().getId()));
                List<CompensateEventSubscriptionEntity> allCompensates = eventSubMgr.findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
                        execution.getProcessInstanceId(), compensatePair.getValue().getId());
                if (!allCompensates.isEmpty()) {
                    List<String> pks = errorBizPks;
                    //找到主线节点，关联的补偿节点，根据补偿节点所在的处理单据关联对应的错误单据
                    if (!continueMainNode.getId().equals(curExecuteNode.getId())) {
                        pks = Context.getCommandContext().getExeConversionEntityManager().getSourceBusinesskeys(errorBizPks, continueMainNode.getId(), curExecuteNode.getId(), execution.getProcessInstanceId());
                        logger.debug(String.format("获取目标节点[%s]的单据[%s]", continueMainNode.getId(), WfUtils.listToString(pks, ",")));
                    }

                    // On a later step with no bill change, the entity of the next compensate task
                    // is compared with the current execution's entity. If they differ, backNode
                    // becomes the current node and the loop stops with compensated still false, so
                    // the walk ends right here.
                    if (!firstTrigger && pks.equals(errorBizPks)) {
                        /* 没有找到发生异常的单据处理下个节点
                         * 检查下一个节点的补偿任务所在单据是否和当前节点是同一单据
                         * 如果是，继续触发补偿
                         * 如果不是，结束补偿*/
                        CompensateTask nextCt = (CompensateTask) compensatePair.getValue();
                        String ctEntityNumber = MetadataDao.getNumberById(nextCt.getEntityId());
                        if (!ctEntityNumber.equals(execution.getEntityNumber())) {
                            backNode = curExecuteNode.getId();
                            break;
                        }
                    }

                    // Drops subscriptions whose business key is not among the mapped bills.
                    // Compensation then fires only for the bills that descend from the failed one.
                    for (Iterator<CompensateEventSubscriptionEntity> iter = allCompensates.iterator(); iter.hasNext(); ) {
                        CompensateEventSubscriptionEntity ces = iter.next();
                        if (!pks.contains(ces.getBusinesskey())) {
                            iter.remove();
                        }
                    }

                    // Only the first pair with a remaining subscription fires per step. The next
                    // step is started by dealCompensateNodeEnd when that compensate task finishes.
                    if (!allCompensates.isEmpty()) {
                        logger.debug("找到补偿事件");
                        ScopeUtil.throwCompensationEvent(allCompensates, execution, false, passVars);
                        compensated = true;
                        break;
                    }
                }

            }
        }

        // The failing execution is closed only on the first step. The activity end is recorded,
        // the parent is deactivated, the children are deleted, and then this execution's own data
        // is deleted. Later steps run on the compensate task's execution and skip this branch.
        if (firstTrigger) {
            logger.debug(String.format("异常发生节点在本节点的补偿更新当前单据实例清理和关闭。[%s]", execution));

            Context.getCommandContext().getHistoryManager().recordActivityEnd(execution, DeleteReason.COMPENSATION_DELETED);

            ExecutionEntity executionParent = execution.getParent();
            executionParent.setActive(false);
            executionMgr.update(executionParent);

            Collection<ExecutionEntity> childExecutions = executionMgr.findChildExecutionsByParentExecutionId(execution.getId());
            for (ExecutionEntity childExecution : childExecutions) {
                executionMgr.deleteExecutionAndRelatedData(childExecution, null, false);
            }

            execution.setActive(false);
            executionMgr.update(execution);
            executionMgr.deleteDataForExecution(execution, DeleteReason.COMPENSATION_DELETED, false, false);
        } else {
            // On later steps, circulation relations of the bill are removed when the bill no
            // longer exists.
            if (!WfUtils.exist(execution.getEntityNumber(), execution.getBusinessKey())) {
                Context.getCommandContext().getCirculateRelationEntityManager().deleteByFilters(new QFilter[]{new QFilter("businesskey", "=", execution.getBusinessKey())});
            }
        }

        // With nothing compensated, the bills to stop are derived from the execution where the
        // error happened. On the first step that execution may not be found by id, so the current
        // execution stands in for it.
        if (!compensated) {
            Long triggerErrorExeId = (Long) execution.getVariable(VariableConstants.VAR_TRIGGERCOMPENSATIONEXECUTEEXE);
            ExecutionEntity errorOccurExe = executionMgr.findById(triggerErrorExeId);
            if (firstTrigger && errorOccurExe == null) {
                errorOccurExe = execution;
            }
            List<String> stopPks = new ArrayList<String>();
            stopPks.add(errorOccurExe.getBusinessKey());
            // Example: the error is on bill C at node N3 and the back node is N1 where bill A was
            // its source, so stopPks becomes [A]. Equal nodes keep the failing bill itself.
            if (!backNode.equals(errorOccurNode)) {
                stopPks = Context.getCommandContext().getExeConversionEntityManager().getSourceBusinesskeys(stopPks, backNode, errorOccurNode, execution.getProcessInstanceId());
            }

            logger.debug(String.format("补偿结束，结束当前补偿；回退节点单据[%s]", WfUtils.listToString(stopPks, ",")));
            // An empty mapping means the back node has no bill tied to the failing one. The walk
            // cannot resume anywhere and throws.
            if (stopPks.isEmpty()) {
                logger.debug(String.format("错误发生节点%s,回退节点%s,错误发生实例%s", errorOccurNode, backNode, triggerErrorExeId));
                throw new WFException(WFErrorCode.compensateError(), ResManager.loadKDString("补偿失败，找不到回退节点对应的单据。", "BoundaryCompensationHelper_2", "bos-wf-engine"));
            }

            FlowNode backNodeEle = (FlowNode) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), backNode);
            endCompensation(execution, backNodeEle, stopPks);
        }

        // Refreshes the execution's activity name after the state changes above.
        BPMNUtil.updateExecutionActivityName(execution);
    }

    /**
     * Builds the candidate list: the current node only on the first step, then its previous nodes
     * from the model. A node is paired when its compensation boundary event leads, on its first
     * outgoing flow only, to a CompensateTask with an operation for errorCode. On later steps,
     * reaching the back node returns an empty map, which ends the walk.
     */
    private static Map<FlowNode, FlowNode> getCompensateNodesPair(FlowNode curExecuteNode, ExecutionEntity execution,
                                                                  String errorCode, String backNode, boolean firstTrigger) {
        Map<FlowNode, FlowNode> compensateNodesPair = new LinkedHashMap<FlowNode, FlowNode>(16);
        List<FlowElement> preNodes = new ArrayList<FlowElement>(16);
        if (firstTrigger) {
            preNodes.add(curExecuteNode);
        } else {
            // 已到达回退节点，不再查找补偿节点
            if (curExecuteNode.getId().equals(backNode)) {
                return compensateNodesPair;
            }
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        preNodes.addAll(BpmnModelUtil.getPreviousNodes(bpmnModel, curExecuteNode.getId()));

        Map<String, BoundaryEvent> attachedNodes = bpmnModel.getMainProcess().getCompensateBoundaryAttachedNodes();
        BoundaryEvent event = null;
        for (FlowElement e : preNodes) {
            event = attachedNodes.get(e.getId());
            if (event != null && !event.getEventDefinitions().isEmpty()) {
                List<SequenceFlow> outgoingFlows = event.getOutgoingFlows();
                if (outgoingFlows != null && !outgoingFlows.isEmpty()) {
                    if (outgoingFlows.get(0).getTargetFlowElement() instanceof CompensateTask) {
                        CompensateTask ctask = (CompensateTask) outgoingFlows.get(0).getTargetFlowElement();
                        List<CompensateOperation> operations = ctask.getOperations();
                        if (operations != null) {
                            for (CompensateOperation operation : operations) {
                                if (operation != null && errorCode.equals(operation.getErrorCode())) {
                                    compensateNodesPair.put((FlowNode) e, ctask);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Stops after the back node has been checked. The back node itself can still be
            // paired, but candidates listed after it are ignored.
            if (e.getId().equals(backNode)) {
                break;
            }
        }

        return compensateNodesPair;
    }

    /**
     * Runs when a compensate task ends. It reads the comma-joined bill keys stored on this
     * execution and removes them so they are not reused. It then deletes this task's
     * subscriptions, finds the main-line node the task is attached to, and runs the next step from
     * there with the same error code, back node and failing node.
     */
    public static void dealCompensateNodeEnd(ExecutionEntity execution, FlowElement compensateTask) {

        String compensateBizPksStr = (String) execution.getVariableLocal(VariableConstants.VAR_BATCHCOMPENSATEBUSINESSKEY);
        execution.removeVariable(VariableConstants.VAR_BATCHCOMPENSATEBUSINESSKEY);
        logger.debug("compensateBizPksStr : " + compensateBizPksStr + "|| execution:" + execution.getId());
        // Example: "101,102" becomes the list [101, 102]. These are the bills whose compensation
        // just finished.
        List<String> errorBizPks = Arrays.asList(compensateBizPksStr.split("\\,"));
        deleteEvtSubsAndJudgeCompensate(execution, compensateTask, errorBizPks);

        FlowNode node = (FlowNode) compensateTask;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(execution.getProcessInstanceId());
        Map<String, FlowNode> continueNodeAttachedCompensateNode = bpmnModel.getMainProcess().getCompensateNodeAttachedNodes();
        FlowNode curExecuteNode = null;
        // Reverse lookup: the model maps main-node ids to their compensate nodes, so the main node
        // is found by matching the value's id against this task.
        for (Entry<String, FlowNode> e : continueNodeAttachedCompensateNode.entrySet()) {
            if (e.getValue().getId().equals(compensateTask.getId())) {
                curExecuteNode = (FlowNode) bpmnModel.getFlowElement(e.getKey());
                break;
            }
        }

        // A compensate task with no main-line node cannot continue the walk backwards.
        if (curExecuteNode == null) {
            throw new WFException(WFErrorCode.compensateError(),
                    String.format(WfUtils.getPromptWordLocaleString("关联补偿节点%s的正向节点没找到！", "BoundaryCompensationHelper_1", "bos-wf-engine").getLocaleValue(), node.getName()));
        }

        String backNode = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_BACKNODE);
        String errorCode = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_ERRORCODE);
        String errorOccurNode = (String) execution.getVariableLocal(VariableConstants.VAR_TRIGGERCOMPENSATIONNODE);
        String compensationErrorMessage = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE);
        Object triggerCompensationExecuteExe = execution.getVariableLocal(VariableConstants.VAR_TRIGGERCOMPENSATIONEXECUTEEXE);

        Map<String, Object> passVars = new HashMap<String, Object>();
        passVars.put(VariableConstants.VAR_TRIGGERCOMPENSATIONEXECUTEEXE, triggerCompensationExecuteExe);
        passVars.put(VariableConstants.VAR_COMPENSATION_ERRORCODE, errorCode);
        passVars.put(VariableConstants.VAR_COMPENSATION_BACKNODE, backNode);
        passVars.put(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE, compensationErrorMessage);
        passVars.put(VariableConstants.VAR_TRIGGERCOMPENSATIONNODE, errorOccurNode);
        // firstTrigger false keeps this execution alive and excludes curExecuteNode from the
        // candidates, so the walk moves one step further back.
        executeCompensationStepBySetp(curExecuteNode, execution, errorBizPks, errorCode, backNode, errorOccurNode, false, passVars);

    }

    /**
     * 删除当前订阅的事件
     */
    private static boolean deleteEvtSubsAndJudgeCompensate(ExecutionEntity execution, FlowElement currentFlowElement, List<String> compensatePks) {
        // Returns true when exactly one subscription was pending for these bills at a user-task
        // compensate node. Other node types always return true.
        boolean continueCompensate = true;
        String evtSubIds = (String) execution.getVariable(VariableConstants.VAR_BATCHCOMPENSATEEVENTSUBSID);
        EventSubscriptionEntityManager eseMgr = Context.getCommandContext().getEventSubscriptionEntityManager();
        if (BpmnModelUtil.instanceofUserTask(currentFlowElement.getType())) {
            // For user-task compensate nodes, subscriptions for all compensated bills on this
            // activity are fetched. Only the one belonging to this execution's bill is deleted.
            // Example: bills A and B are both pending, so the size is 2 and the result is false.
            List<EventSubscriptionEntity> activeEvtSubs = eseMgr.findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(
                    execution.getProcessInstanceId(),
                    compensatePks, currentFlowElement.getId());

            continueCompensate = activeEvtSubs.size() == 1;
            for (EventSubscriptionEntity evsb : activeEvtSubs) {
                if (evsb.getBusinesskey().equals(execution.getBusinessKey())) {
                    eseMgr.delete(evsb);
                    break;
                }
            }

        } else {
            // Other node types delete every subscription id listed in the comma-separated
            // variable. It is read with getVariable, unlike the local reads elsewhere.
            String[] evtIds = evtSubIds.split("\\,");
            for (int i = 0; i < evtIds.length; i++) {
                eseMgr.delete(Long.valueOf(evtIds[i]));
            }
        }
        return continueCompensate;
    }

    /**
     * Builds target-to-source bill relations for the stopped bills and sorts every bill group of
     * the instance. Deleted bills lose their relation data and their bill execution is deleted at
     * the end. Stopped bills that still exist get a continuation job. Stopped deleted bills with
     * sources get conversion jobs on the source groups; those without sources are terminated.
     * Other active deleted bills have their running work ended.
     */
    public static void endCompensation(ExecutionEntity execution, FlowNode backNode, List<String> stopPks) {
        CommandContext commandContext = Context.getCommandContext();

        List<ExeConversionEntity> conversions = Context.getCommandContext().getExeConversionEntityManager().findExecByTagBusinesskey(new HashSet<String>(stopPks));
        Map<String, BillRelationInfo> billInfos = new HashMap<String, BillRelationInfo>();
        // Several conversion rows for the same target bill accumulate their sources in one
        // BillRelationInfo keyed by the target business key.
        for (ExeConversionEntity conversion : conversions) {
            String pk = conversion.getTagBusinesskey();
            BillRelationInfo info = billInfos.get(pk);
            if (info == null) {
                info = new BillRelationInfo();
                info.setBusinesskey(pk);
                info.setEntityNumber(conversion.getTagEntityNumber());
                billInfos.put(pk, info);
            }
            info.setSrcBill(conversion.getSrcEntityNumber(), conversion.getSrcBusinesskey());
        }
        logger.debug(String.format("单据关系%s", WfUtils.mapToString(billInfos)));
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        Long procInstId = execution.getProcessInstanceId();
        Map<String, ExecutionGroup> exectionGroups = getAllExecutionInfos(procInstId, commandContext);

        List<ExecutionGroup> pkExistedExes = new ArrayList<ExecutionGroup>();
        List<ExecutionGroup> pkNotExistedExes = new ArrayList<ExecutionGroup>();
        List<ExecutionGroup> noSrcAndNotExitedExes = new ArrayList<ExecutionGroup>();
        Set<Long> deleteBillExecs = new HashSet<Long>();

        // Groups are keyed by business key, so each bill is handled once. The existence check
        // against the entity decides every branch below.
        for (ExecutionGroup exeGroup : exectionGroups.values()) {
            String businesskey = exeGroup.getBusiensskey();
            boolean exsit = WfUtils.exist(exeGroup.getEntityNumber(), businesskey);

            if (!exsit) {
                logger.debug(String.format("删除%s的上下游跟踪图和单据关系", businesskey));
                BizFlowUtil.deleteBizRelationData(commandContext, businesskey);
                if (exeGroup.getBillExecution() != null && WfUtils.isNotEmpty(exeGroup.getBillExecution().getId())) {
                    deleteBillExecs.add(exeGroup.getBillExecution().getId());
                }
            }
            if (stopPks.contains(businesskey)) {
                if (exsit) {
                    logger.debug(String.format("添加%s到pkExistedExes", exeGroup));
                    pkExistedExes.add(exeGroup);
                } else {
                    BillRelationInfo info = billInfos.get(businesskey);
                    if (info == null || info.getSrcBills().isEmpty()) {
                        noSrcAndNotExitedExes.add(exeGroup);
                        logger.debug(String.format("单据[%s-%s-%s]没有源单", exeGroup.getEntityNumber(), businesskey, exeGroup.getBillExecution()));
                    } else {
                        // The job is created for each source bill's group, found in the same group
                        // map, so the flow is re-converted from the source. Duplicates are skipped
                        // when several stopped bills share a source.
                        for (String spk : info.getSrcBills().keySet()) {
                            ExecutionGroup group = exectionGroups.get(spk);
                            if (!pkNotExistedExes.contains(group)) {
                                pkNotExistedExes.add(group);
                                logger.debug(String.format("添加%s到pkNotExistedExes", exeGroup));
                            }
                        }
                    }
                }
            } else if (exeGroup.isActivie() && !exsit) {
                List<ExecutionEntity> executeExes = exeGroup.getExecuteExecutions();
                for (ExecutionEntity executeExe : executeExes) {
                    FlowElement currentNode = executeExe.getCurrentFlowElement();
                    Long currentExeId = executeExe.getId();
                    ILocaleString stopTips = WfUtils.getPromptWordLocaleString("补偿终止", "BoundaryCompensationHelper_0", "bos-wf-engine");
                    if (currentNode instanceof CallActivity) {
                        List<ExecutionEntity> multiProcessExes = exeGroup.getMultiChildExecution();
                        if (multiProcessExes.isEmpty()) {
                            logger.debug(String.format("找不到节点“%1$s”执行实例“%2$s”的子流程多实例。", currentNode.getId(), currentExeId));
                        }
                        ExecutionEntity subProcessInst = null;
                        // The called sub-process is located through the first multi-instance child
                        // execution. If none exists or no sub-process hangs off it, a WFException
                        // is thrown.
                        if (multiProcessExes.isEmpty()
                                || (subProcessInst = executionMgr.findSubProcessInstanceBySuperExecutionId(multiProcessExes.get(0).getId())) == null) {
                            throw new WFException(WFErrorCode.billExceptionError(),
                                    String.format(ResManager.loadKDString("找不到节点“%1$s”执行实例“%2$s”的子流程多实例。", "BoundaryCompensationHelper_4", "bos-wf-engine"), currentNode.getId(), currentExeId));
                        }
                        logger.debug(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
                        new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), stopTips, VariableConstants.DYNTYPE_COMPENSATIONABORT).execute(commandContext);
                        // Marks the execution as terminated at this node through the delay-handle
                        // and scene variables. Unlike the user-task branch, this execution is not
                        // ended here.
                        executeExe.setVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE, currentNode.getId());
                        executeExe.setVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE, "terminate");
                        ExecutionEntity boundaryExe = exeGroup.getBoundaryExecution();
                        if (boundaryExe != null) {
                            commandContext.getExecutionEntityManager().delete(boundaryExe);
                        }
                    } else if (BpmnModelUtil.instanceofUserTask(currentNode.getType())) {
                        // A user task may have a bill sub-process under it. That sub-process is
                        // abandoned with the bill-exception type before the task itself is ended
                        // as "cancel".
                        ExecutionEntity subProcessExe = executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
                        if (subProcessExe != null) {
                            logger.debug(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
                            new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), stopTips, VariableConstants.DYNTYPE_BILLEXCEPABORT).execute(commandContext);
                            executeExe.setVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE, currentNode.getId());
                            executeExe.setVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE, "terminate");
                        }
                        ExecutionEntity boundaryExe = exeGroup.getBoundaryExecution();
                        if (boundaryExe != null) {
                            commandContext.getExecutionEntityManager().delete(boundaryExe);
                        }
                        BoundaryCompensationHelper.commonEndCurrentExecution(commandContext, executeExe, "cancel");
                    }
                }
            }

        }

        if (!noSrcAndNotExitedExes.isEmpty()) {
            for (ExecutionGroup exeGroup : noSrcAndNotExitedExes) {
                ExecutionEntity billExecution = exeGroup.getBillExecution();
                // An inactive bill execution and its execute executions are reactivated before the
                // terminate command runs on them.
                if (!billExecution.isActive()) {
                    billExecution.setActive(true);
                    for (ExecutionEntity e : exeGroup.getExecuteExecutions()) {
                        e.setActive(true);
                    }
                }
                new BillBackOrProcessTerminateCmd(billExecution, billExecution.getEntityNumber(),
                        WfUtils.getPromptWordLocaleString("补偿终止", "BoundaryCompensationHelper_0", "bos-wf-engine"), "terminate").execute(commandContext);
            }
        }

        //创建异常job
        logger.debug("生成异常job");
        // Jobs are created before the deleted bills' executions are removed, because the groups in
        // these lists still hold those executions.
        createDeadletterJob(execution, backNode, commandContext, procInstId, pkExistedExes, "async-continuation");
        createDeadletterJob(execution, backNode, commandContext, procInstId, pkNotExistedExes, "async-executionConversion");
        if (!deleteBillExecs.isEmpty()) {
            for (Long id : deleteBillExecs) {
                commandContext.getExecutionEntityManager().deleteChildrenExecutions(id);
                commandContext.getExecutionEntityManager().delete(id);
            }
            logger.debug(String.format("删除[%s]单据实例以及对应的子执行实例.", WfUtils.listToString(deleteBillExecs, ",")));
        }
    }

    /**
     * For each group, creates one job at backNode and moves it straight to the dead-letter table,
     * so a retry resumes the flow there. A group with no execute execution is skipped. A group
     * with an identical existing dead-letter job is skipped as well.
     */
    private static void createDeadletterJob(ExecutionEntity execution, FlowNode backNode,
                                            CommandContext commandContext, Long procInstId, List<ExecutionGroup> pkExistedExes, String jobType) {
        // Picks one execute execution per group. When there are several, the one with a historic
        // activity instance at the back node for this bill is chosen, otherwise the first.
        // Example: executions E1 and E2 where only E2 has history at N1 gives E2.
        for (ExecutionGroup group : pkExistedExes) {
            List<ExecutionEntity> executeExecutions = group.getExecuteExecutions();
            ExecutionEntity destExe = null;
            if (executeExecutions.size() != 1) {
                if (executeExecutions.size() > 1) {
                    destExe = executeExecutions.get(0);
                    List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
                            .findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, backNode.getId(), group.getBusiensskey());
                    for (ExecutionEntity e : executeExecutions) {
                        boolean flag = false;
                        for (HistoricActivityInstanceEntity inst : actInsts) {
                            if (inst.getExecutionId().equals(e.getId())) {
                                flag = true;
                                destExe = e;
                                break;
                            }
                        }
                        if (flag)
                            break;
                    }
                } else {
                    logger.debug("没有执行实例");
                    continue;
                }
            } else {
                destExe = executeExecutions.get(0);
            }

            // The chosen execution is reactivated and repositioned at the back node before the job
            // is created for it.
            destExe.setActive(true);
            destExe.setActivityId(backNode.getId());
            Long currentActinstId = destExe.getCurrentActInstId();
            if (WfUtils.isNotEmpty(currentActinstId)) {
                // The current activity instance is replaced by this bill's historic instance of
                // the back node's first incoming flow, if one exists. The history is looked up by
                // using the flow id as the activity id.
                List<SequenceFlow> inFlows = backNode.getIncomingFlows();
                if (!inFlows.isEmpty()) {
                    List<HistoricActivityInstanceEntity> instans = commandContext.getHistoricActivityInstanceEntityManager()
                            .findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, inFlows.get(0).getId(),
                                    group.getBusiensskey());

                    if (!instans.isEmpty()) {
                        destExe.setCurrentActInstId(instans.get(0).getId());
                    }
                }
            }

            // Local conversion-task variables are removed unless their value prints as "true".
            // Flags still set to "true" survive the move back.
            Set<String> names = destExe.getVariableNamesLocal();
            for (String vname : names) {
                if (vname.contains(VariableConstants.BILLTASK_CONVERSION_TASK)) {
                    Object val = destExe.getVariableLocal(vname);
                    if (!"true".equals(String.valueOf(val))) {
                        destExe.removeVariableLocal(vname);
                    }
                }
            }

            commandContext.getExecutionEntityManager().update(destExe);
            // The error code comes from the compensating execution. It takes part in the duplicate
            // check and is stamped on the dead-letter job.
            String errorCode = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_ERRORCODE);

            QFilter procFilter = new QFilter("executionId", "=", destExe.getId());
            QFilter pkFilter = new QFilter("businessKey", "=", destExe.getBusinessKey());
            QFilter typeFilter = new QFilter("jobHandlerType", "=", jobType);
            QFilter eleFilter = new QFilter("elementId", "=", backNode.getId());
            QFilter errorCodeFilter = new QFilter("errorCode", "=", errorCode);
            // A job with the same execution, bill, handler type, element and error code already
            // exists, so repeated compensation adds no second job for the group.
            boolean exist = commandContext.getDeadLetterJobEntityManager().exist(new QFilter[]{procFilter, pkFilter, typeFilter, eleFilter, errorCodeFilter});
            if (exist) {
                logger.debug(String.format("异常消息%s-%s-%s-%s-%s",
                        destExe.getId(), destExe.getBusinessKey(), jobType, backNode.getId(), errorCode));
                continue;
            }

            JobEntity job = null;
            // A continuation job resumes at the back node. A conversion job re-enters through an
            // incoming flow of the back node that this bill passed according to history, falling
            // back to the first one. The back node therefore needs at least one incoming flow.
            if ("async-continuation".equals(jobType)) {
                job = commandContext.getJobManager().createAsyncContinuationJob(destExe, backNode.isExclusive());
            } else {
                List<SequenceFlow> inFlows = backNode.getIncomingFlows();
                SequenceFlow incomingFlow = inFlows.get(0);
                for (SequenceFlow flow : inFlows) {
                    List<HistoricActivityInstanceEntity> instans = commandContext.getHistoricActivityInstanceEntityManager()
                            .findByActivityIdByProcInstIdAndActivityIdAndBusinessKey(procInstId, flow.getId(), group.getBusiensskey());
                    if (!instans.isEmpty()) {
                        incomingFlow = flow;
                        break;
                    }
                }
                job = commandContext.getJobManager().createAsyncExecutionConversionJob(destExe, incomingFlow);
            }
            // The job is moved to the dead-letter table at once, so it only runs when retried. The
            // compensation message fills both the message and stack fields.
            DeadLetterJobEntity deadLetterJob = commandContext.getJobManager().moveJobToDeadLetterJob(job, null);
            deadLetterJob.setErrorCode(errorCode);
            String exceptionMessage = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_ERRORMESSAGE);
            deadLetterJob.setExceptionMessage(exceptionMessage);
            deadLetterJob.setExceptionStackMessage(exceptionMessage);
        }
    }

    /**
     * Ends one execute execution. Its task and to-do are deleted when present, and an end activity
     * instance of executionType is recorded. Then its dead-letter jobs, its jobs and timer jobs on
     * the ended activity, and its event subscriptions on the current node are deleted. The history
     * must be written first because the job filters use the ids of that instance.
     */
    private static void commonEndCurrentExecution(CommandContext commandContext, ExecutionEntity executeExe, String executionType){

        Long procInstId = executeExe.getProcessInstanceId();
        Long currentExeId = executeExe.getId();
        FlowElement currentNode = executeExe.getCurrentFlowElement();
        Long taskId = executeExe.getCurrentTaskId();
        if (WfUtils.isNotEmpty(taskId)) {
            logger.debug(String.format("删除任务%s和代办", taskId));
            commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
            BizFlowUtil.deleteToDoMsg(commandContext, taskId);
        }else {
            logger.debug(String.format("这种情况一定要记录!exec:[%s]", executeExe.getId()));
        }
        HistoricActivityInstanceEntity currentActInst = BizFlowUtil.makeEndActInst(commandContext, executeExe, executionType);

        commandContext.getDeadLetterJobEntityManager().deleteByFilters(new QFilter[]{new QFilter("executionId", "=", currentExeId)});
        logger.debug("删除job，timerjob，事件订阅，异常信息表");
        QFilter exeQf = new QFilter("executionId", "=", currentActInst.getExecutionId());
        QFilter actQf = new QFilter("elementId", "=", currentActInst.getActivityId());
        commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
        commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[]{exeQf, actQf});
        commandContext.getEventSubscriptionEntityManager().deleteByFilters(
                new QFilter[]{new QFilter("processInstanceId", "=", procInstId).and("executionId", "=", currentExeId).and(
                        "activityId", "=", currentNode.getId())});

    }

    /**
     * Groups the process instance's child executions by business key into ExecutionGroups. Each
     * execution is classified by the first rule that matches, in this order: bill execution,
     * boundary-event execution, for-compensation activity, multi-instance root, the group's bill
     * execution, child of a bill execution. Anything else is stored as a multi-instance child.
     */
    public static Map<String, ExecutionGroup> getAllExecutionInfos(Long procInstId, CommandContext commandContext) {
        Map<String, ExecutionGroup> executionInfos = new HashMap<String, ExecutionGroup>();
        List<ExecutionEntity> allExecutions = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(procInstId);
        ExecutionEntity proInstance = commandContext.getExecutionEntityManager().findById(procInstId);
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
        for (ExecutionEntity e : allExecutions) {
            // The process-instance execution itself belongs to no bill and is skipped.
            if (e.getId().equals(e.getProcessInstanceId())) {
                continue;
            }
            String pk = e.getBusinessKey();
            ExecutionGroup eg = new ExecutionGroup();
            // putIfAbsent returns the existing group for a known key. The fresh group is kept, and
            // linked to the process instance, only the first time a key appears.
            ExecutionGroup cachedEg = executionInfos.putIfAbsent(pk, eg);
            if (cachedEg == null) {
                eg.setProcInstance(proInstance);
            } else {
                eg = cachedEg;
            }

            if (e.isBillExecution()) {
                eg.setBillExecution(e);
                eg.setEntityNumber(e.getEntityNumber());
                continue;
            }

            FlowElement ele = process.getFlowElement(e.getActivityId());
            if (ele instanceof BoundaryEvent) {
                eg.setBoundaryExecution(e);
                continue;
            }

            // Executions of for-compensation activities are stored in the boundary slot too, so
            // later steps that read the boundary execution also cover them.
            if (ele instanceof Activity && ((Activity) ele).isForCompensation()) {
                eg.setBoundaryExecution(e);
                continue;
            }

            if (e.isMultiInstanceRoot()) {
                eg.setExecuteExecution(e);
                continue;
            }
            if (eg.getBillExecution() != null && e.getId().equals(eg.getBillExecution().getId())) {
                eg.setExecuteExecution(e);
                continue;
            }

            // An execution directly under a bill execution is a node the bill is running, so it is
            // classified as an execute execution.
            if (e.getParent().isBillExecution()) {
                eg.setExecuteExecution(e);
                continue;
            }

            eg.setMultiChildExecution(e);
        }

        return executionInfos;
    }

}
