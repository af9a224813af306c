/*
 * Ends one bill execution of a business-flow process instance, either as bill-exception handling
 * or as a manual termination, depending on the scene. execute scans the instance's child
 * executions: if this is the only bill execution, it has executing children and no conversion
 * records lead to it, the whole flow is abandoned through AbandonProcessCmd. Otherwise it ends the
 * work under the bill execution (tasks, subprocesses, jobs, timers and subscriptions), fires
 * terminate listeners for the terminate scene, and, when recovery is requested and the bill record
 * is gone, reactivates the source bill-task executions and restores or creates their tasks. Task
 * recovery and creation are guarded by a distributed lock plus a cache mark that a close listener
 * removes when the command context closes. The cached executing-job entry for the business is
 * removed in finally on every path, including the early return.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.event.CompensationEventHandler;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * A Command<Void> run inside a CommandContext; all persistence goes through that context's entity
 * managers, and execute returns null.
 */
public class BillBackOrProcessTerminateCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(BillBackOrProcessTerminateCmd.class);

    /**
     * Any scene other than SCENE_TERMINATE, including null, is handled as bill exception, because
     * each check is written as !SCENE_TERMINATE.equals(scene).
     */
    public static final String SCENE_TERMINATE = "terminate";

    public static final String SCENE_BILLEXCEPTION = "billException";

    /**
     * Bill execution being ended; its process instance id, entity number and business key drive
     * every lookup, and it is dereferenced at once in execute and in its finally block, so it must
     * not be null.
     */
    private ExecutionEntity billExecution;

    /**
     * Localized reason handed to every AbandonProcessCmd and stored as the opinion of the
     * operation log.
     */
    private ILocaleString cause;

    // 操作有两种场景：billException,异常处理执行终止；terminate，终止流程
    private String scene = SCENE_BILLEXCEPTION;

    /**
     * Compared case-insensitively with each BillTask's entity number in recoverSourceTask to
     * choose which source nodes get their tasks back.
     */
    private String entityNumber;

    /**
     * Only the first constructor sets this; the other two leave it false, so they never recover
     * source tasks.
     */
    private boolean tryRecoverTask;// 驳回操作，尝试恢复已办任务

    /**
     * "delete" allows execution rows to be removed and "unsubmit" makes call-activity nodes drop
     * their child executions; only the first constructor sets it, otherwise it stays null, which
     * matches neither.
     */
    private String operation;

    /**
     * Passed to every AbandonProcessCmd; only the third constructor sets it, so it is null
     * otherwise.
     */
    private Map<String, Object> params;

    /**
     * Back or withdraw form: the scene stays SCENE_BILLEXCEPTION and params stays null.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause,
        boolean recoveryTask, String operation) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.tryRecoverTask = recoveryTask;
        this.operation = operation;
    }

    /**
     * Scene-driven form without recovery; tryRecoverTask is false and operation is null, so
     * executions are deactivated rather than deleted.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause,
        String scene) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.scene = scene;
    }

    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, String entityNumber, ILocaleString cause,
        String scene, Map<String, Object> params) {
        this.billExecution = billExecution;
        this.entityNumber = entityNumber;
        this.cause = cause;
        this.scene = scene;
        this.params = params;
    }

    /**
     * Classifies the process instance's executions, then either abandons the whole flow or ends
     * only this bill, runs listeners, recovers source tasks and clears relation data; any
     * exception is logged and rethrown.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        try {
            Long procinstId = this.billExecution.getProcessInstanceId();
            Long currentBillExeId = this.billExecution.getId();
            logger.debug(String.format("执行单据例外，procInstid[%s], billExecutionId[%s]", procinstId, currentBillExeId));

            ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();

            ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
            // Includes the process instance's own execution, which the loop skips by comparing
            // ids.
            List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
            List<ExecutionEntity> executeExecutions = new ArrayList<>(executions.size());
            List<ExecutionEntity> billExecutions = new ArrayList<>(16);
            for (ExecutionEntity e : executions) {
                if (e.getId().equals(procinstId)) {
                    continue;
                }
                // Collects distinct bill executions; their count decides whether this bill is the
                // last one left.
                if (e.isBillExecution() && !billExecutions.contains(e)) {
                    billExecutions.add(e);
                }
                // Direct children of the bill execution are the executions doing its node work.
                if (e.getParentId().equals(currentBillExeId)) {
                    executeExecutions.add(e);
                }
            }
            // 是不是最后一个还是多个单单据实例(不包含入口节点)
            boolean isAbandonProcess = billExecutions.size() == 1;
            // Conversion records linking this bill to the executions it came from; their source
            // execution ids later select which executions to recover, and their presence blocks
            // abandoning the whole flow.
            List<ExeConversionEntity> conversions = exeConversionMgr.getSourceExeConversionEntities(procinstId,
                billExecution.getEntityNumber(), billExecution.getBusinessKey());
            boolean billException = !SCENE_TERMINATE.equals(scene);
            // 终止整个流程
            if (isAbandonProcess && !(executeExecutions == null || executeExecutions.isEmpty())
                && conversions.isEmpty()) {
                abandonWholeBizFlow(commandContext, executionMgr, executeExecutions);
                return null;
            }
            endCurrentBillExecution(commandContext, procinstId, currentBillExeId, conversions);
            // Terminate listeners fire only for the terminate scene, never for bill exceptions.
            if (!billException) {
                executeBillExecutionTerminateListeners(commandContext, "billterminate");
            }
            // Recovery and relation cleanup run only when the bill record has been removed; when
            // it still exists the else branch just logs, and the same log is also written whenever
            // tryRecoverTask is false.
            boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
            if (tryRecoverTask && !targetExist) {
                // 尝试恢复源单已经完成的任务
                Set<Long> srcExecutionIds = new HashSet<>(conversions.size());
                for (ExeConversionEntity c : conversions) {
                    srcExecutionIds.add(c.getSrcExecutionId());
                }
                logger.debug(String.format("节点回溯，目标实例%s", WfUtils.listToString(srcExecutionIds, ",")));
                if (!srcExecutionIds.isEmpty()) {
                    recoverSourceTask(commandContext, procinstId, executionMgr, srcExecutionIds);
                }
            } else {
                logger.debug(String.format("目标单entityEntity[%s]pk[%s]还存在，不生成代办任务。", this.billExecution.getEntityNumber(),
                    this.billExecution.getBusinessKey()));
            }
            // Relation data is removed whenever the bill record is gone, regardless of
            // tryRecoverTask.
            if (!targetExist) {
                BizFlowUtil.deleteBizRelationData(commandContext, this.billExecution.getBusinessKey());
            }
            BPMNUtil.updateActivityName(billExecution);
        } catch (Exception e) {
            // Rethrown unchanged so the command context sees the failure and rolls back.
            logger.warn(String.format("BillBackOrProcessTerminate error %s", WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            // Runs on success, failure and the early return alike.
            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(this.billExecution.getBusinessKey(),
                    this.billExecution.getEntityNumber());
        }
        return null;
    }

    /**
     * Chooses the execution from which to abandon the flow, abandons it and drops relation data if
     * the bill record is gone; the caller guarantees executeExecutions is not empty.
     */
    private void abandonWholeBizFlow(CommandContext commandContext, ExecutionEntityManager executionMgr,
        List<ExecutionEntity> executeExecutions) {
        // Default target is the last child of the bill execution.
        ExecutionEntity executeExecution = executeExecutions.get(executeExecutions.size() - 1);
        // 手动终止时，若执行实例是子流程，则要找交互单据的多实例
        Long executeExecutionId = null;
        for (ExecutionEntity e : executeExecutions) {
            // Only the first inactive execution sitting at a CallActivity is used; its children
            // hold one execution per bill, matched below by business key.
            if (!e.isActive() && e.getCurrentFlowElement() instanceof CallActivity ) { // 不活跃才有需要找
                executeExecutionId = e.getId();
                break;
            }
        }

        if (WfUtils.isNotEmpty(executeExecutionId)) {
            List<ExecutionEntity> subExes = executionMgr.findChildExecutionsByParentExecutionId(executeExecutionId);
            ExecutionEntity callActivitySubExe = null;
            for (ExecutionEntity se : subExes) {
                if (se.getBusinessKey().equals(billExecution.getBusinessKey())) {
                    callActivitySubExe = se;
                    break;
                }
            }
            // Without a matching child, the default execution is abandoned and the miss is only
            // logged.
            if (callActivitySubExe == null) {
                logger.debug(String.format("找不到节点%s执行实例%s的子流程多实例",
                    executeExecution.getActivityId(), executeExecutionId));
            } else {
                executeExecution = callActivitySubExe;
            }
        }

        logger.debug(String.format("终止整个流程，执行实例%s", executeExecution.getId()));
        // This AbandonProcessCmd form takes the execution itself rather than a process instance
        // id, with the bill-exception abort type.
        new AbandonProcessCmd(cause, VariableConstants.DYNTYPE_BILLEXCEPABORT, params, executeExecution)
                .execute(commandContext);
        // Checked after abandoning, so the bill record's state at that moment decides whether
        // relation data is deleted.
        boolean targetExist = WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey());
        if (!targetExist) {
            BizFlowUtil.deleteBizRelationData(commandContext, billExecution.getBusinessKey());
        }
        return;
    }

    /**
     * Ends each execute execution of this bill, then either deletes the bill's incoming conversion
     * records or marks the bill execution aborted.
     */
    private void endCurrentBillExecution(CommandContext commandContext, Long procinstId, Long currentBillExeId,
        List<ExeConversionEntity> conversions) {
        ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        // Activity id of the first conversion; with no conversions it is "", which a non-empty
        // current activity id never matches. An execution at this node is treated as having failed
        // at the convert node.
        String sourceBillConvertNodeId = WfUtils.isEmptyForCollection(conversions) ? ""
                : conversions.get(0).getActivityId();

        // Executions doing this bill's node work, filtered by bill execution and business key.
        List<ExecutionEntity> executeExecutions =
                executionMgr.findExecuteExecutionByBillExecutionIdAndPk(currentBillExeId, this.billExecution.getBusinessKey());

        // Conversions whose source is this bill, i.e. bills already produced from it; if any
        // exist, executions are only deactivated, never deleted.
        List<ExeConversionEntity> tarConversions =
                exeConversionMgr.findByQueryFilters(new QFilter[] {new QFilter("procinstid", "=", procinstId)
                .and("srcexecutionid", "=", billExecution.getId())});

        boolean billException = !SCENE_TERMINATE.equals(scene);
        boolean deleteExecution = false;
        if (!(executeExecutions == null || executeExecutions.isEmpty())) {
            for (ExecutionEntity e : executeExecutions) {
                // An execution without a current flow element cannot be ended, so the whole
                // command fails with a bill-exception error.
                if (e == null || e.getCurrentFlowElement() == null) {
                    throw new WFException(WFErrorCode.billExceptionError(), String
                        .format(ResManager.loadKDString("数据错误，没有businesskey为%s的执行实例。", "BillBackOrProcessTerminateCmd_1",
                            "bos-wf-engine", new Object[0]), this.billExecution.getBusinessKey()));
                }

                // Only active or multi-instance root executions still have tasks or subprocesses
                // to end.
                if (e.isActive() || e.isMultiInstanceRoot()) {
                    endCurrentTask(commandContext, procinstId, e, sourceBillConvertNodeId.equals(e.getCurrentActivityId()));
                }
                String currentNodeId = e.getCurrentActivityId();
                // Deletion needs all four: no downstream conversions, bill-exception scene, node
                // not marked for delayed handling and operation "delete". endCurrentTask marks the
                // node when it abandons a subprocess, and a marked execution is neither deleted
                // nor deactivated so the delayed handler can still find it.
                if (tarConversions.isEmpty() && billException
                        && !currentNodeId.equals(e.getVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE))
                        && "delete".equals(operation)) {
                    deleteExecution = true;
                    executionMgr.delete(e);
                    executionMgr.delete(billExecution);
                    logger.debug(String.format("删除执行实例billExec:[%s],exec[%s]", this.billExecution.getId(), e.getId()));
                } else if (!currentNodeId.equals(e.getVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE))) {
                    e.setActive(false);
                    logger.debug(String.format("操作为[%s]或后续存在转换记录，执行实例billExec:[%s],exec[%s]置为非活动",
                        operation, this.billExecution.getId(), e.getId()));
                }
            }
        }
        // After a deletion the conversion records leading to this bill go as well; otherwise the
        // bill execution is kept and flagged with abort type 1.
        if (deleteExecution) {
            for (ExeConversionEntity ec : conversions) {
                exeConversionMgr.delete(ec);
                logger.debug(String.format("删除转换记录原单%s-%s,目标单%s-%s",
                    ec.getSrcBusinesskey(), ec.getSrcEntityNumber(), ec.getTagBusinesskey(), ec.getTagEntityNumber()));
            }
        } else {
            if (billExecution != null) {
                billExecution.setAbortType(1);
                executionMgr.update(billExecution);
            }

        }
    }

    /**
     * Ends the work at one node according to its type, then closes its activity instance and
     * removes its dead-letter jobs; unless the failure happened at the convert node, it also
     * removes its jobs, timer jobs and event subscriptions.
     */
    private void endCurrentTask(CommandContext commandContext, Long procinstId,
                                ExecutionEntity executeExecution, boolean errorAtCovertNode) {
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        FlowElement currentNode = executeExecution.getCurrentFlowElement();
        String currentNodeId = currentNode.getId();
        Long currentExeId = executeExecution.getId();

        logger.debug(String.format("结束当前节点%s，executeExecution=%s", currentNodeId, currentExeId));
        // 子流程防错节点终止子流程
        if (currentNode instanceof CallActivity) {
            // For unsubmit, the node stops being a multi-instance root and its child executions
            // are deleted directly, without abandoning any subprocess.
            if ("unsubmit".equals(operation)) {
                executeExecution.setMultiInstanceRoot(false);
                List<ExecutionEntity> mcExecutions = executionMgr
                        .findChildExecutionsByParentExecutionId(executeExecution.getId());
                // 外层的多实例
                if (mcExecutions != null) {
                    for (ExecutionEntity e : mcExecutions) {
                        logger.debug(String.format("delete callactivity subExecutuion %s", e.getId()));
                        executionMgr.delete(e);
                    }
                }
            } else {
                // 找到当前单据对应的子流程去终止。假设顺序不变，结束当前流程实例
                // 后，找到接着的子流程多实例，进而找到对应的子流程实例，终止
                List<ExecutionEntity> multiProcessExes =
                    executionMgr.findChildExecutionsByParentExecutionId(currentExeId);
                // Picks the multi-instance child whose business key matches this bill, then its
                // subprocess instance; if either is missing the command fails.
                Long subParentExecutionId = null;
                if (!multiProcessExes.isEmpty()) {
                    for (ExecutionEntity e : multiProcessExes) {
                        if (e.getBusinessKey().equals(billExecution.getBusinessKey())) {
                            subParentExecutionId = e.getId();
                            break;
                        }
                    }
                } else {
                    logger.debug(String.format("找不到节点%s执行实例%s的子流程多实例",
                        currentNode.getId(), currentExeId));
                }
                ExecutionEntity subProcessInst = null;
                if (subParentExecutionId == null
                        || (subProcessInst = executionMgr.findSubProcessInstanceBySuperExecutionId(
                                subParentExecutionId))== null) {
                    throw new WFException(WFErrorCode.billExceptionError(),
                        String.format(ResManager.loadKDString("找不到节点%1$s执行实例%2$s的子流程多实例。",
                            "BillBackOrProcessTerminateCmd_2", "bos-wf-engine", new Object[0]), currentNode.getId(),
                    currentExeId));
                }
                logger.debug(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), cause,
                        VariableConstants.DYNTYPE_BILLEXCEPABORT, params).execute(commandContext);

                // The node id marks this execution for delayed handling, which makes
                // endCurrentBillExecution leave it in place.
                executeExecution.setVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE, currentNodeId);
                executeExecution.setVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE, scene);// 在延迟处理时传递给删除子流程实例监听器，区分场景
            }
        }
        // 人工节点删除任务
        else if (BpmnModelUtil.instanceofUserTask(currentNode.getType())) {
            // A user task may have started a bill subprocess; it is abandoned and marked the same
            // way as a call activity.
            ExecutionEntity subProcessExe = executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
            if (subProcessExe != null) {
                logger.debug(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
                new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), cause,
                        VariableConstants.DYNTYPE_BILLEXCEPABORT, params).execute(commandContext);

                executeExecution.setVariableLocal(VariableConstants.VAR_BILLEXCEPTIONDELAYHANDLE, currentNodeId);
                executeExecution.setVariableLocal(VariableConstants.VAR_EXCEPTIONSENCE, scene);// 在延迟处理时传递给删除子流程实例监听器，区分场景
            }
            // 这里应该是任务，每个节点都有，全部可以终止掉，因为存在中转节点不应插入待办转换任务等情况，补偿时会插入。
            Long taskId = executeExecution.getCurrentTaskId();
            // With the failure at the convert node, or with no current task id, the task is left
            // and the case is only logged.
            if (!errorAtCovertNode && WfUtils.isNotEmpty(taskId)) {
                logger.debug(String.format("删除任务%s和代办", taskId));
                commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
                BizFlowUtil.deleteToDoMsg(commandContext, taskId);
            } else {
                logger.debug(String.format("这种情况一定要记录!exec:[%s]", executeExecution.getId()));
            }
        }
        // 子流程补偿性节点删除历史节点
        else if ("CompensateTask".equals(currentNode.getType())) {
            // Records a new historic activity for the compensation node, points the incoming
            // flow's activity instance at it and makes it current, so makeEndActInst closes that
            // record.
            CompensationEventHandler handler = (CompensationEventHandler)commandContext.getProcessEngineConfiguration()
                .getEventHandler("compensate");
            HistoricActivityInstanceEntity compenstateTaskActinst = handler
                .recordActivity(executeExecution, currentNode, commandContext);
            HistoricActivityInstanceEntity inFlowInst = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(executeExecution.getCurrentActInstId());
            inFlowInst.setTargetElementId(compenstateTaskActinst.getId());
            commandContext.getHistoricActivityInstanceEntityManager().update(inFlowInst);
            executeExecution.setCurrentActInstId(compenstateTaskActinst.getId());
        }
        // 严格来说不应该为空，有些情况。如同步节点/补偿，可能会是null
        HistoricActivityInstanceEntity currentActInst =
                BizFlowUtil.makeEndActInst(commandContext, executeExecution);

        // Dead-letter jobs are removed for this execution even when the failure was at the convert
        // node.
        commandContext.getDeadLetterJobEntityManager()
            .deleteByFilters(new QFilter[] {new QFilter("executionId", "=", currentExeId)});

        // 有些节点是插入代办任务时发生错误终止的，如子流程可多实例、防错节点、前馈，这时会生成异常任务。
        if (!errorAtCovertNode) {
            logger.debug("删除job，timerjob，事件订阅，异常信息表");
            // Jobs and timer jobs are removed only where they match both the execution filter and
            // the element filter.
            QFilter exeQf = new QFilter("executionId", "=",
                    currentActInst == null ? currentExeId : currentActInst.getExecutionId());
            QFilter actQf = new QFilter("elementId", "=",
                    currentActInst == null ? currentNodeId : currentActInst.getActivityId());
            commandContext.getJobEntityManager().deleteByFilters(new QFilter[] {exeQf, actQf});
            commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] {exeQf, actQf});
            // Subscriptions are narrowed to this process instance, execution and node.
            commandContext.getEventSubscriptionEntityManager()
                    .deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", procinstId)
                            .and("executionId", "=", currentExeId).and("activityId", "=", currentNodeId)});
        }
    }

    /**
     * Writes the operation log first, then fires the process's execution listeners for eventType
     * on the bill execution; execute calls it with "billterminate" only in the terminate scene.
     */
    protected void executeBillExecutionTerminateListeners(CommandContext commandContext, String eventType) {
        saveOperationLog(commandContext);

        // 触发终止监听器
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil
            .getProcess(billExecution.getProcessDefinitionId(), billExecution.getProcessInstanceId());
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeExecutionListeners(process, billExecution, eventType);
    }

    /**
     * Builds a terminal-type log from the engine clock, the bill's current task and process
     * instance, the current request user and the cause, then records it through the command
     * context.
     */
    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setTaskId(billExecution.getCurrentTaskId());
        operationLog.setProcInstId(billExecution.getProcessInstanceId());
        operationLog.setType(OperationLogEntityConstants.TYPE_TERMINAL_F);
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(cause);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * Reactivates source bill-task executions and their activity history, then restores each one's
     * task by id, or creates a convert task when it has no task id.
     */
    private void recoverSourceTask(CommandContext commandContext, Long procinstId, ExecutionEntityManager executionMgr,
                                   Set<Long> srcExecutionIds) {
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();

        List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procinstId);
        for (ExecutionEntity e : executions) {
            // Example: with srcExecutionIds {A}, an execution whose parent is A and whose node is
            // a BillTask for entityNumber is processed; other nodes or entities are skipped.
            if (srcExecutionIds.contains(e.getParentId())) {
                String cActivityId = e.getActivityId();
                logger.debug(String.format("exec[%s],activityid:[%s]", e.getId(), cActivityId));
                FlowElement elem = process.getFlowElement(cActivityId);
                BillTask bt = null;
                if (elem instanceof BillTask) {
                    bt = (BillTask)elem;
                    if (!bt.getEntityNumber().equalsIgnoreCase(entityNumber)) {
                        logger.debug(String.format("exec[%s],activityid:[%s] is billtask,but targetentity[%s] is not equals [%s]",
                            e.getId(), cActivityId, bt.getEntityNumber(), entityNumber));
                        continue;
                    }
                } else {
                    logger.debug(String.format("exec[%s],activityid:[%s] is not billtask", e.getId(), cActivityId));
                    continue;
                }
                // Both the execution and its parent are saved so the reactivation persists for
                // each.
                if (!e.isActive()) {
                    e.setActive(true);
                    executionMgr.update(e);
                    executionMgr.update(e.getParent());

                    logger.debug(String.format("激活单据时%s,执行实例%s", e.getId(), e.getParentId()));

                    HistoricActivityInstanceEntity hiActInst = actinstMgr.findById(e.getCurrentActInstId());
                    // If the current record is a sequence flow, a new activity instance is created
                    // for the node and linked from the flow record; otherwise the node's record is
                    // reopened by clearing end time, durations and target.
                    if (BpmnModelUtil.instanceofSequenceFlow(hiActInst.getActivityType())) {
                        HistoricActivityInstanceEntity newActInst =
                                commandContext.getHistoryManager().createHistoricActivityInstanceEntity(e);
                        Long newId = newActInst.getId();
                        e.setCurrentActInstId(newId);
                        e.getParent().setCurrentActInstId(newId);
                        hiActInst.setTargetElementId(newId);
                        actinstMgr.update(hiActInst);
                    } else {
                        hiActInst.setEndTime(null);
                        hiActInst.setDurationInMillis(0L);
                        hiActInst.setRealDurationInMillis(0L);
                        // 不为空可能是转换过来的
                        hiActInst.setTargetElementId(null);
                        actinstMgr.update(hiActInst);
                        logger.debug(String.format("恢复活动实例%s=%s", hiActInst.getId(), hiActInst.getActivityId()));
                    }

                }
                // A stored task id means the original task can be rebuilt from history; without
                // one a new convert task is needed.
                Long taskId = e.getCurrentTaskId();
                if (WfUtils.isNotEmpty(taskId)) {
                    // 前面取不唯一值时，这个检查会导致其他的并发阻塞等待。所以这里加上限制，减少对其他业务的影响
                    boolean noConverteTask = taskMgr.findById(taskId) == null
                            && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(String.valueOf(taskId)));
                    if (noConverteTask) {
                        // Lock key is per task id; if tryLock(60000) fails, nothing is recovered
                        // and no log is written.
                        try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", taskId),
                                ResManager.loadKDString("创建补偿任务",
                                        "BillBackOrProcessTerminateCmd_3",
                                        "bos-wf-engine", new Object[0])).fastMode()) {
                            if (lock.tryLock(60000)) {
                                noConverteTask = taskMgr.findById(taskId) == null
                                        && WfUtils.isEmpty(
                                        WfCacheHelper
                                                .getBillExceptionCreateTaskCache(String.valueOf(taskId)));// 怕前面并发了，这里等待下重新判断一次
                                if (noConverteTask) {
                                    // The cache mark is set before rebuilding, so concurrent
                                    // commands passing the check above back off.
                                    WfCacheHelper.putBillExceptionCreateTaskCache(String.valueOf(taskId),
                                            String.valueOf(taskId));
                                    logger.debug(String.format("恢复任务%s", taskId));

                                    // The historic task is reopened with state unConverted and
                                    // turned back into a runtime task.
                                    HistoricTaskInstanceEntity historicTask =
                                            commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                                    historicTask.setEndTime(null);
                                    historicTask.setDurationInMillis(0L);
                                    historicTask.setRealDurationInMillis(0L);
                                    historicTask.setHandleState("unConverted");
                                    TaskEntity task = taskMgr.recoverTask(historicTask);
                                    taskMgr.changeTaskAssignee(task, null, null);// 递交审批时有其他人异常时会删除原任务插入新的任务，为保持人一致这里重置执行人
                                    // 恢复待办
                                    if (bt.isAllowSendTodo()) {
                                        commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());
                                    }
                                }
                            }
                        } finally {
                            // Registered whether or not the lock was obtained, so the cache mark
                            // is cleared when the context closes, on success or failure.
                            commandContext.addCloseListener(new DefaultCommandContextCloseListener("recoverBillExceptionTask") {

                                @Override
                                public void closed(CommandContext commandContext) {
                                    super.closed(commandContext);
                                    WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                }

                                @Override
                                public void closeFailure(CommandContext commandContext) {
                                    super.closeFailure(commandContext);
                                    WfCacheHelper.removeBillExceptionCreateTaskCache(String.valueOf(taskId));
                                }

                            });
                        }
                    } else {
                        logger.debug(String.format("task %s is recovered by others", taskId));
                    }
                } else {
                    // bt is not null here because non-BillTask nodes were skipped above.
                    createConvertTask(commandContext, e, bt);
                }
            }
        }
    }

    /**
     * Builds a new unConverted task with push type manualpush for a source bill node, inserting it
     * only if participants are found, under a business-key lock and cache mark.
     */
    private void createConvertTask(CommandContext commandContext, ExecutionEntity e, BillTask bt) {
        Long taskId = 0L;
        ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();

        String businesskey = e.getBusinessKey();
        String activityId = bt.getId();

        // 按单据和节点判断是否已存在补偿任务
        boolean noConverteTask =
                taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty() && WfUtils
                    .isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey));

        if (noConverteTask) {// 这里并发可能存在a写入但紧接着b判断没有的情况，期望通过锁时间减少这个影响
            try (DLock lock = DLock.create(String.format("wf/billExceptionCreateTask/%s", businesskey),
                    ResManager.loadKDString("创建补偿任务",
                            "BillBackOrProcessTerminateCmd_3",
                            "bos-wf-engine", new Object[0])).fastMode()) {
                // If the lock is not obtained in time, no task is created and only a log is
                // written.
                if (lock.tryLock(60000)) {
                    noConverteTask = taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty()
                            && WfUtils
                            .isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey));
                    if (noConverteTask) {
                        TaskEntity task; // 不回溯生成补偿待办
                        taskId = ORM.create().genLongId("wf_task");
                        // The mark is set before building the task so other commands see it during
                        // the rest of this work.
                        WfCacheHelper.putBillExceptionCreateTaskCache(businesskey, String.valueOf(taskId));
                        task = TaskBehaviorUtil.buildTaskEntity(e, bt);
                        task.setId(taskId);
                        commandContext.getTaskEntityManager().changeTaskExecutionType(task,
                                "manualpush");// 管理方式

                        String cbk = e.getBusinessKey();
                        // With no participants, the task is never inserted, no to-do is sent, and
                        // the execution's current task is left unchanged, though the debug log
                        // still names the generated id.
                        List<Long> userIds =
                                participantCalculator.getUserIds(e.getProcessInstanceId(), activityId, cbk, e, true);
                        task.setSubject(TaskBehaviorUtil.getTaskSubject(bt, task, cbk, e.getEntityNumber()));

                        // 根据收否补偿设置处理状态，不能跟随流程状态改变，因为转换单重发之前会变为“可重发”状态等
                        task.setHandleState("unConverted");
                        task.setBizTraceNo(e.getBizTraceNo());

                        if (!userIds.isEmpty()) {
                            // The execution must hold the task before insert, and the id is stored
                            // afterwards so the historic activity below can be linked to it.
                            e.setCurrentTask(task);
                            taskMgr.insert(task, e);
                            e.setCurrentTaskId(taskId);

                            task.addUserIdentityLinks(userIds, "participant");

                            if (bt.isAllowSendTodo()) {
                                commandContext.getMessageService().createToDo(taskId);
                            }

                            // Links the current historic activity instance to the new task.
                            HistoricActivityInstanceEntity hiActInst =
                                    actinstMgr.findById(e.getCurrentActInstId());
                            hiActInst.setTaskId(e.getCurrentTaskId());
                            actinstMgr.update(hiActInst);

                            // 任务监听
                            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                                    .executeAfterTaskListeners(task, "afterCreate");
                        }
                        logger.debug(String.format("生成节点%s的任务%s，参与人%s", task.getTaskDefinitionKey(), task.getId(),
                                WfUtils.listToString(userIds, ",")));
                    } else {
                        logger.debug(String.format("节点%s单据%s已经被其他例外生成了任务", activityId, businesskey));
                    }
                } else {
                    logger.debug(String.format("单据实例%s,目标单 %s 例外生成节点%s,原单%s任务时未获取到锁",
                            billExecution.getId(), billExecution.getBusinessKey(), activityId, businesskey));
                }
            } finally {
                // Clears the business-key cache mark when the context closes, whether it commits
                // or fails.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("createBillExceptionTask") {

                    @Override
                    public void closed(CommandContext commandContext) {
                        super.closed(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }

                    @Override
                    public void closeFailure(CommandContext commandContext) {
                        super.closeFailure(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }

                });
            }
        }
    }

}
