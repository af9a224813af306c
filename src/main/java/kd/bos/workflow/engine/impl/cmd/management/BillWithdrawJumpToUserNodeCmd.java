/*
 * Withdraws a whole bill by forcing its process instance to jump from one of its current nodes to
 * the first user task of its process. execute first checks that the instance exists and is not
 * suspended, then sets destNodeId. It asks GetJumpNodesCmd for the candidate source nodes and
 * keeps the first one whose execution passes canWithdrawJump. With that execution it marks the
 * other branches ended, adjusts the last-dealt-node variable, and writes an operation log. It then
 * runs SkipTaskAndContinueCmd with the jump variables and adds a business log. The fields
 * proinstanceId, srcNodeId, destNodeId and isSuspend come from JumpToNodeCmd and are filled in by
 * execute.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 整单撤回时强制跳转至第一个人工节点；
 */
public class BillWithdrawJumpToUserNodeCmd extends JumpToNodeCmd {

    private static Log log = LogFactory.getLog(BillWithdrawJumpToUserNodeCmd.class);

    /**
     * Source and destination are passed as null because execute works out both itself.
     */
    public BillWithdrawJumpToUserNodeCmd(Long proInstanceId) {
        super(proInstanceId, null, null, false);
    }

    /**
     * A true isSuspend makes execute fail with the suspended-process error before any jump is
     * attempted.
     */
    public BillWithdrawJumpToUserNodeCmd(Long proInstanceId, boolean isSuspend) {
        super(proInstanceId, null, null, isSuspend);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        ExecutionEntity procInst = executionEntityManager.findProcessInstanceById(proinstanceId);
        // The instance is looked up before the id is checked, so an empty id and a missing
        // instance both end in the same "instance does not exist" error.
        if (WfUtils.isEmpty(proinstanceId) || procInst == null) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("“%s”当前流程实例不存在。", "BillWithdrawJumpToUserNodeCmd_1", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
        }
        // isSuspend为真或当前流程已挂起时抛异常
        if (isSuspend || ManagementConstants.SUSPENDED.getStateCode().equals(procInst.getSuspensionState())) {
            throw new WFEngineException(String.format(ResManager.loadKDString("“%s”当前流程已挂起，请联系管理员检查流程。", "BillWithdrawJumpToUserNodeCmd_6", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
        }
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(procInst.getProcessDefinitionId(), proinstanceId);
        // 目标节点： 第一个人工节点
        UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
        // destNodeId has to be set before the candidate loop, because canWithdrawJump compares
        // each candidate's fork structure with destNodeId's.
        destNodeId = firstUserTask.getId();
        List<Map<String, Object>> jumpNodes = new GetJumpNodesCmd(proinstanceId).execute(commandContext); // 所有可以强制跳转的节点
        List<String> srcNodeIds = getSrcNodeIds(jumpNodes);  // 源节点：当前活动节点
        if (WfUtils.isEmpty(destNodeId) || WfUtils.isEmptyForCollection(srcNodeIds)) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("“%s”目标节点为空或者所有的当前节点都无法跳转离开。", "BillWithdrawJumpToUserNodeCmd_2", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
        }
        // All child executions of the instance are loaded once and searched again for each
        // candidate node.
        List<ExecutionEntity> executionList = executionEntityManager.findChildExecutionsByProcessInstanceId(proinstanceId);
        ExecutionEntity destExecution = null;  // 目标执行实例
        // For a candidate that is not the last one, a failed check only returns false and the loop
        // moves on; the last candidate throws its specific reason. For example, with candidates
        // [A, B], if A fails it is skipped, and if B then fails the join check, the "join node has
        // no task" error is thrown.
        for (int i = 0; i < srcNodeIds.size(); i++) { // 循环查找第一个合适的源节点
            String curNodeId = srcNodeIds.get(i);
            ExecutionEntity curExecution = getDestExecution(executionList, curNodeId); // 目标执行实例
            // 是否为最后一个源节点，最后一个仍不符合条件时抛出异常
            boolean isLastNode = i == srcNodeIds.size() - 1;
            if (canWithdrawJump(commandContext, process, curNodeId, curExecution, isLastNode)) { // 符合条件
                srcNodeId = curNodeId;
                destExecution = curExecution;
                break;
            }
        }
        // srcNodeId and destExecution are set only when a candidate passed, so this guards the
        // case where no candidate was accepted.
        if (WfUtils.isEmpty(srcNodeId) || destExecution == null) {
            throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("“%s”当前节点或者当前执行实例不能为空。", "BillWithdrawJumpToUserNodeCmd_9", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
        }
        log.debug(String.format("整单撤回时强制跳转至人工节点。流程实例id[%s]，源节点[%s]，目标节点[%s]", proinstanceId, srcNodeId, destNodeId));
        ForkNodeRejectListener.markOtherBranchsEnd(commandContext, destExecution, proinstanceId, srcNodeId, destNodeId, "", "jump"); // 标记其他分支结束
        // 上一处理节点为start时改为jump
        String lastUserDealNode = (String) destExecution.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
        if (WfUtils.isNotEmpty(lastUserDealNode) && VariableConstants.START.equals(lastUserDealNode)) {
            destExecution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, "jump");
        }
        // These variables give SkipTaskAndContinueCmd the bill-withdraw dynamic type and
        // destNodeId as both the next node and the dynamic jump target.
        Map<String, Object> variables = new HashMap<>();
        variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_BILLWITHDRAWJUMP);
        variables.put(VariableConstants.NEXTNODEID, destNodeId);
        variables.put(VariableConstants.DYNPARTICIPANT_DYNJUMP, destNodeId);
        // The log is saved from destExecution before the skip runs, so its current task or
        // activity is recorded as it was before the jump.
        saveOperationLog(commandContext, destExecution);  // 记录操作日志
        // The user id from RequestContext is converted with Long.valueOf, so a non-numeric id
        // throws NumberFormatException here.
        new SkipTaskAndContinueCmd(destExecution, Long.valueOf(RequestContext.get().getUserId()), variables, isSuspend).execute(commandContext); // 执行跳转操作
        WfUtils.addLog("wf_execution", ResManager.loadKDString("整单撤回强制跳转至人工", "BillWithdrawJumpToUserNodeCmd_3", "bos-wf-engine", new Object[0]),
            String.format(ResManager.loadKDString("流程实例ID“%1$s”，原节点ID“%2$s”，目标节点ID“%3$s”。", "BillWithdrawJumpToUserNodeCmd_4", "bos-wf-engine", new Object[0]), proinstanceId, srcNodeId, destNodeId));
        return null;
    }

    private List<String> getSrcNodeIds(List<Map<String, Object>> jumpNodes) {
        List<String> srcNodeIds = new ArrayList<String>(jumpNodes.size());
        for (Map<String, Object> node : jumpNodes) {
            srcNodeIds.add((String)node.get("value"));
        }
        return srcNodeIds;
    }

    /**
     * Skips executions at other activities (ids compared ignoring case) and inactive executions
     * sitting on a CallActivity. The first active execution that has a parent is taken. Any
     * multi-instance root at the node replaces it, and with several roots the last one found wins.
     * The method returns null for an empty list, an empty node id or no match.
     */
    private ExecutionEntity getDestExecution(List<ExecutionEntity> executionList, String curNodeId) {
        ExecutionEntity destExecution = null;
        if (WfUtils.isNotEmptyForCollection(executionList) && WfUtils.isNotEmpty(curNodeId)) {
            for (ExecutionEntity executionEntity : executionList) {
                if ((!executionEntity.isActive() && executionEntity.getCurrentFlowElement() instanceof CallActivity) || !curNodeId.equalsIgnoreCase(executionEntity.getActivityId())) { // 仅查找节点对应的执行实例  取当前节点id的执行实例不能取子流程对应的执行实例
                    continue;
                }
                if (destExecution == null) {
                    if (executionEntity.getParent() != null && executionEntity.isActive()) { // 找到非多对象依赖分支的执行实例
                        destExecution = executionEntity;
                    }
                }
                if (executionEntity.isMultiInstanceRoot() && !executionEntity.equals(destExecution)) { // 找到多对象依赖分支，如果没有非多对象依赖时，取此执行实例
                    destExecution = executionEntity;
                }
            }
        }
        return destExecution;
    }

    /**
     * Returns true when the candidate can be used and false when the next one should be tried; for
     * the last candidate it throws instead of returning false. The checks run in this order: the
     * execution and node id are present; the node is not a wait-for-all join without a current
     * task; and, only when JudgeForkTaskCanRejectCmd reports true, curNodeId and destNodeId have
     * equal fork structures.
     */
    private boolean canWithdrawJump(CommandContext commandContext, kd.bos.workflow.bpmn.model.Process process, String curNodeId, ExecutionEntity destExecution, boolean isLastNode) {
        if (destExecution == null || WfUtils.isEmpty(curNodeId)) {
            if (isLastNode) {
                throw new WFEngineException(String.format(ResManager.loadKDString("“%s”当前节点ID或当前节点的执行实例不能为空。", "BillWithdrawJumpToUserNodeCmd_5", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
            }
            return false;
        }
        FlowNode flowNode = (FlowNode)process.getFlowElement(curNodeId);
        if (flowNode != null && flowNode.getJoin() != null && flowNode.getJoin() && FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())
            && WfUtils.isEmpty(destExecution.getCurrentTaskId())) { // 聚合节点
            if (isLastNode) {
                throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("“%s”当前汇聚节点没有生成任务。", "BillWithdrawJumpToUserNodeCmd_7", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
            } else {
                return false;
            }
        }
        if (new JudgeForkTaskCanRejectCmd(destExecution.getProcessInstanceId(), curNodeId).execute(commandContext)) { // 仅当目标节点与当前节点分支结构相同时才能跳转
            Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
            // If the fork-join model of either node is missing, the check counts as a mismatch,
            // the same as unequal structures.
            if (models.get(curNodeId) != null && models.get(destNodeId) != null && models.get(curNodeId).getForkStructure().equals(models.get(destNodeId).getForkStructure())) {
                return true;
            } else {
                if (isLastNode) {
                    throw new WFIllegalArgumentException(String.format(ResManager.loadKDString("“%s”当前分支节点无法跳转离开，已有其他分支驳回至主干，其他分支回到分支内后才能跳转至主干。", "BillWithdrawJumpToUserNodeCmd_8", "bos-wf-engine", new Object[0]), getErrorMessagePrefix()));
                }
                return false;
            }
        } else {
            // When JudgeForkTaskCanRejectCmd reports false, the node is accepted without comparing
            // fork structures.
            return true;
        }
    }

    @Override
    protected void saveOperationLog(CommandContext commandContext, ExecutionEntity execution) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        Long taskId = execution.getCurrentTaskId(); // 优先设置任务id
        if (WfUtils.isNotEmpty(taskId)) {
            operationLog.setTaskId(taskId);
        } else {
            operationLog.setActivityId(execution.getActivityId());
            operationLog.setActivityName(execution.getActivityName());
        }
        operationLog.setProcInstId(proinstanceId);
        operationLog.setType(OperationLogEntityConstants.TYPE_BILLWITHDRAW);
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(ResManager.getLocaleString("整单撤回强制跳转至人工", "BillWithdrawJumpToUserNodeCmd_3", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * This text fills the %s placeholder of every error message that execute and canWithdrawJump
     * raise.
     */
    private String getErrorMessagePrefix() {
        return ResManager.loadKDString("无法实现整单撤回时从当前节点强制跳转至人工节点。原因：", "BillWithdrawJumpToUserNodeCmd_0", "bos-wf-engine", new Object[0]);
    }
}
