/*
 * Moves a running process instance from its current node to a chosen destination node. execute
 * takes a distributed lock keyed by instance and destination, picks the execution to move
 * (optionally limited to the source node), and rejects the jump when that execution is busy, sits
 * on a join that has no task, or breaks fork-branch rules. It then writes the jump variables and
 * an operation log, skips the current task toward the destination through TaskService, and may
 * fire an after-jump event. saveOperationLog depends on the resolved execution and srcNodeId, so
 * it runs only after the selection and checks in execute.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 跳转到节点
 *
 *
 */
public class JumpToNodeCmd implements Command<Void> {

    /**
     * 流程实例Id
     */
    protected Long proinstanceId = null;

    /**
     * 源节点ID，即当前节点ID
     */
    protected String srcNodeId = null;

    /**
     * 目标节点ID，即要跳转到的节点ID
     */
    protected String destNodeId = null;

    /**
     * 是否挂起实例
     */
    protected boolean isSuspend = false;
    /**跳转备注*/
    private String reason = null;

    /**
     * Multilingual jump remark. When set, it is used instead of reason for the operation log
     * opinion and the event payload, but it is never added to the jump variables.
     */
    private ILocaleString reasonMulLang;

    /**
     * Plain-text remark variant. The reason is also stored as the skip-reason variable when it is
     * not empty.
     */
    public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend, String reason) {
        super();
        this.srcNodeId = srcNodeId;
        this.destNodeId = destNodeId;
        this.proinstanceId = proinstanceId;
        this.isSuspend = isSuspend;
        this.reason = reason;
    }

    /**
     * Variant without a remark. The log opinion then wraps a null reason, and no skip-reason
     * variable is set.
     */
    public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend) {
        super();
        this.srcNodeId = srcNodeId;
        this.destNodeId = destNodeId;
        this.proinstanceId = proinstanceId;
        this.isSuspend = isSuspend;
    }

    /**
     * Multilingual remark variant. reason stays null, so no skip-reason variable is written.
     */
    public JumpToNodeCmd(Long proinstanceId, String srcNodeId, String destNodeId, boolean isSuspend, ILocaleString reasonMulLang) {
        super();
        this.srcNodeId = srcNodeId;
        this.destNodeId = destNodeId;
        this.proinstanceId = proinstanceId;
        this.isSuspend = isSuspend;
        this.reasonMulLang = reasonMulLang;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Both the instance id and the destination node are required. srcNodeId may be null, which
        // means any suitable active execution of the instance can be moved.
        if (!WfUtils.isEmpty(proinstanceId) && !WfUtils.isEmpty(destNodeId)) {
            // The lock name combines instance and destination, so two jumps of the same instance
            // to the same node cannot run at once. try-with-resources releases the lock on every
            // exit path.
            try (DLock lock = DLock.create(String.format("wf/nodejump/%s/%s", String.valueOf(proinstanceId), String.valueOf(destNodeId)),
                    String.format("process [%S] jump to %s", String.valueOf(proinstanceId), String.valueOf(destNodeId)))) {
                // If the lock is not obtained within the 3000 timeout, the whole body is skipped
                // and execute returns null without an error.
                boolean lockSuccess = lock.tryLock(3000L);
                if (lockSuccess) {
                    List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(proinstanceId);
                    ExecutionEntity destExecution = null;
                    if (executionList != null) {
                        for (ExecutionEntity executionEntity : executionList) {
                            // 忽略调用子流程类型创建的子流程实例
                            if (!executionEntity.isActive() && executionEntity.getCurrentFlowElement() instanceof CallActivity) {
                                continue;
                            }

                            // Without a source node, the first active execution that has a parent
                            // is taken, and any multi-instance root met later replaces it.
                            // Example: children [A active, R multi-instance root] choose R, so the
                            // whole multi-instance node is moved rather than one of its inner
                            // executions.
                            if (srcNodeId == null) {
                                if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
                                    destExecution = executionEntity;
                                }
                                if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) {
                                    destExecution = executionEntity;
                                }
                                continue;
                            }
                            // Same selection rule, limited to executions whose activity id matches
                            // srcNodeId, ignoring case.
                            if (srcNodeId.equalsIgnoreCase(executionEntity.getActivityId())) {
                                if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
                                    destExecution = executionEntity;
                                }
                                if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) {
                                    destExecution = executionEntity;
                                }

                            }
                        }
                    }

                    if (destExecution == null) {
                        throw new WFEngineException(ResManager.loadKDString("无法找到可跳转的执行实例。", "JumpToNodeCmd_2", "bos-wf-engine", new Object[0]));
                    } else if (RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey())) {
                        throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，请稍后再跳转。", "JumpToNodeCmd_8", "bos-wf-engine", new Object[0]));
                    } else if (RuntimeUtil.isRetring(commandContext, destExecution.getBusinessKey())) {
                        throw new WFEngineException(ResManager.loadKDString("当前执行实例正在等待重试失败的消息，请稍后再跳转。", "JumpToNodeCmd_7", "bos-wf-engine", new Object[0]));
                    }
                    // The resolved source node is stored back into the field. The join check, the
                    // fork check, markOtherBranchsEnd and the event payload all then use the node
                    // the chosen execution actually sits on.
                    if (WfUtils.isEmpty(this.srcNodeId)) {
                        this.srcNodeId = destExecution.getActivityId();
                    }

                    FlowElement elem = destExecution.getCurrentFlowElement();
                    Process process = ProcessDefinitionUtil.getProcess(destExecution.getProcessDefinitionId(), destExecution.getProcessInstanceId());
                    FlowNode flowNode = (FlowNode) process.getFlowElement(this.srcNodeId);
                    if (flowNode != null) {
                        Boolean join = flowNode.getJoin();
                        // A join node that waits for all incoming branches and has created no task
                        // yet cannot be jumped from.
                        if (join != null && join && FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet()) && WfUtils.isEmpty(destExecution.getCurrentTaskId())) {
                            throw new WFIllegalArgumentException(ResManager.loadKDString("没有生成任务的汇聚节点无法跳转", "JumpToNodeCmd_3", "bos-wf-engine", new Object[0]));
                        }
                    }

                    TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
                    // True when a fork branch of this instance has already been rejected. The jump
                    // is then allowed only when both source and destination have fork/join models
                    // with equal fork structure, i.e. when it stays inside the same branch layout.
                    boolean hasRejectKey = taskService.judgeForkTaskCanReject(destExecution.getProcessInstanceId(), this.srcNodeId);
                    if (hasRejectKey) {
                        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                        if (models.get(this.srcNodeId) == null || !WfUtils.isNotEmpty(this.destNodeId) || models.get(this.destNodeId) == null || !models.get(this.srcNodeId).getForkStructure().equals(models.get(this.destNodeId).getForkStructure())) {
                            throw new WFIllegalArgumentException(ResManager.loadKDString("当前分支节点无法跳到主干节点，已有其他分支已经驳回，其他节点回到分支后才能跳转到主干。", "JumpToNodeCmd_9", "bos-wf-engine", new Object[0]));
                        }
                    }
                    // Called with the "jump" marker so that the other fork branches are ended in
                    // line with this jump.
                    ForkNodeRejectListener.markOtherBranchsEnd(commandContext, destExecution, this.proinstanceId, this.srcNodeId, this.destNodeId, "", "jump");

                    ExecutionEntity lastUserNodeExe = destExecution;
                    // For a call activity inside a multi-instance node, the last-user-node
                    // variable is kept on the multi-instance root, so it is read and written
                    // there.
                    if ("CallActivity".equals(elem.getType())) {
                        if (lastUserNodeExe.getParent().isMultiInstanceRoot()) {
                            lastUserNodeExe = lastUserNodeExe.getParent();
                        }
                    }
                    String lastUserNode = (String) lastUserNodeExe.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
                    // A last-user-node value of START is replaced by "jump".
                    if (WfUtils.isNotEmpty(lastUserNode) && VariableConstants.START.equals(lastUserNode)) {
                        lastUserNodeExe.setVariableLocal(VariableConstants.LASTUSERDEALNODE, "jump");
                    }
                    //若没有挂起流程，则弹出确认跳转对话框
                    if (!isSuspend && !destExecution.getProcessInstance().getSuspensionState().equals(ManagementConstants.ACTIVE.getStateCode())) {
                        // The processSuspend error code carries a confirmation text. The caller
                        // can show it and retry with isSuspend set to true to jump an instance
                        // that is not active.
                        throw new KDBizException(WFErrorCode.processSuspend(), new Object[]{ResManager.loadKDString("确认跳转吗？", "JumpToNodeCmd_6", "bos-wf-engine", new Object[0])});
                    }

                    // NEXTNODEID and DYNPARTICIPANT_DYNJUMP both carry the destination, and
                    // DYNTYPE marks this continuation as a jump.
                    Map<String, Object> variables = new HashMap();
                    if (WfUtils.isNotEmpty(reason)) {
                        variables.put(VariableConstants.SKIPREASON, reason);
                    }
                    variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_JUMP);
                    variables.put(VariableConstants.NEXTNODEID, destNodeId);
                    variables.put(VariableConstants.DYNPARTICIPANT_DYNJUMP, destNodeId);
                    // 记录操作日志
                    this.saveOperationLog(commandContext, destExecution);

                    // The acting user is the request user, parsed as a Long. isSuspend is passed
                    // on unchanged to the skip.
                    taskService.skipTaskAndContinue(destExecution, Long.valueOf(RequestContext.get().getUserId()), variables, this.isSuspend);

                    // The after-jump event fires only when the event dispatcher is enabled. The
                    // reason in its payload prefers the multilingual remark over the plain one.
                    if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        Map<String, Object> jsonMap = new HashMap();
                        jsonMap.put("destNodeId", destNodeId);
                        jsonMap.put("srcNodeId", srcNodeId);
                        if (reasonMulLang != null) {
                            jsonMap.put("reason", reasonMulLang);
                        } else {
                            jsonMap.put("reason", reason);
                        }
                        EventTriggerCmd eventTriggerCmd = new EventTriggerCmd("wf.AfterProcessJumpEvent", destExecution, jsonMap);
                        eventTriggerCmd.execute(commandContext);
                    }

                }

                // Reached both after a successful jump and when the lock could not be obtained.
                return null;
            }

        } else {
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例或者目标节点为空，无法跳转。", "JumpToNodeCmd_1", "bos-wf-engine", new Object[0]));
        }
    }

    /**
     * Builds a "jump" operation log for the current request user with a timestamp from the engine
     * clock, then records it through WfOperationLogUtil.
     */
    protected void saveOperationLog(CommandContext commandContext, ExecutionEntity execution) {

        OperationLogEntity operationLog = new OperationLogEntityImpl();

        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);

        Long taskId = execution.getCurrentTaskId();
        // A log entry refers to the task when the execution has one, and otherwise to the activity
        // id and name.
        if (WfUtils.isNotEmpty(taskId)) {
            operationLog.setTaskId(taskId);
        } else {
            operationLog.setActivityId(execution.getActivityId());
            operationLog.setActivityName(execution.getActivityName());
        }

        operationLog.setProcInstId(this.proinstanceId);

        operationLog.setType("jump");

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));

        // The opinion comes from the multilingual remark if present, otherwise from reason wrapped
        // in a LocaleString, which may be null.
        if (reasonMulLang != null) {
            operationLog.setNOpinion(reasonMulLang);
        } else {
            operationLog.setNOpinion(new LocaleString(reason));
        }

        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

}
