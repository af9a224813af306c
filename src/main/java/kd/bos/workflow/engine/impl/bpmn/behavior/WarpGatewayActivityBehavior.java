/*
 * Wraps a parallel or inclusive gateway behavior and adds join bookkeeping kept on the process
 * instance under a join flag. For join nodes that wait for all arrivals, each arriving execution
 * bumps an arrival counter, and the first arrival's id is cached while later ones are made
 * inactive. Once ForkJoinUtils.meetJoinCondition holds, the first-arrived execution is the one run
 * through the wrapped behavior, or through a plain leave when none is set. For
 * enter-when-first-one nodes the arriving branch passes straight through and the other branches
 * are marked ended. All other nodes simply delegate, and trigger forwards to the wrapped behavior
 * when it is a FlowNodeActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

/**
 * 包装网关节点及其行为
*/
public class WarpGatewayActivityBehavior extends GatewayActivityBehavior {
    private static final long serialVersionUID = 912824828994721222L;

    protected static Log logger = LogFactory.getLog(WarpGatewayActivityBehavior.class);

    /**
     * When null, every path falls back to GatewayActivityBehavior.leave.
     */
    private ActivityBehavior activityBehavior;// 并行网关或包容网关行为

    private FlowNode flowNode;// 网关节点

    public WarpGatewayActivityBehavior() {

    }

    public WarpGatewayActivityBehavior(FlowNode flowNode) {
        this.flowNode = flowNode;
    }

    public ActivityBehavior getActivityBehavior() {
        return activityBehavior;
    }

    public void setActivityBehavior(ActivityBehavior activityBehavior) {
        this.activityBehavior = activityBehavior;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The join flag names the per-instance slot that holds the counters and the first-enter
        // id; an empty flag skips the join bookkeeping branch entirely.
        String joinFlag = ForkJoinUtils.getJoinFlag(execution, flowNode.getId());
        // 并行/包容汇聚节点设置等待所有汇聚,且设置了分聚合标记变量
        if (flowNode.getJoin() != null && flowNode.getJoin() && FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())
                && WfUtils.isNotEmpty(joinFlag)) {
            ExecutionEntity proinst = ((ExecutionEntity)execution).getProcessInstance();// 流程实例
            // Must run before the counters and the lookups below, because it stores the
            // first-enter id and deactivates every later arrival.
            calculateAndCacheFirstEnterExecId(execution, proinst, joinFlag);
            if (execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE) != null) {
                if (VariableConstants.STARTPROCESSINSTANCE.equals(execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE))
                        || VariableConstants.STARTSTRONGCONTROL.equals(execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE))) {
                    Long firstEnterExecutionId = (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
                    execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
                    if (!execution.getId().equals(firstEnterExecutionId)) {
                        ExecutionEntity firstExe = Context.getCommandContext().getExecutionEntityManager().findById(firstEnterExecutionId);
                        firstExe.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
                    }
                }
            }
            // 已到达Execution个数
            Object tmp = ForkJoinUtils.getNoOfArrived(joinFlag, proinst);
            // Example: with no stored counter the first arrival writes 1; with 2 stored, the next
            // arrival writes 3, before the join condition is checked.
            int noOfArrived = tmp != null ? (Integer)tmp + 1 : 1;
            ForkJoinUtils.setNoOfArrived(joinFlag, proinst, noOfArrived);
            // 应该到达Execution个数
            tmp = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, proinst);
            // A missing expected count is passed as 0 to meetJoinCondition.
            int noOfShouldSurvive = tmp != null ? (Integer)tmp : 0;
            // 判断是否满足汇聚条件
            if (ForkJoinUtils.meetJoinCondition(flowNode, noOfShouldSurvive, noOfArrived, (ExecutionEntity)execution)) {
                // 执行第一个进入节点的汇聚
                ExecutionEntity runExe = Context.getCommandContext().getExecutionEntityManager().findById((Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst));
                if (runExe.getVariableLocal(VariableConstants.LASTUSERDEALNODE) != null) {
                    if (VariableConstants.START.equals(runExe.getVariableLocal(VariableConstants.LASTUSERDEALNODE))) {
                        // 还原为startProcessInstance
                        runExe.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.STARTPROCESSINSTANCE);
                    }
                }
                if (activityBehavior == null) {
                    super.leave(runExe);
                } else {
                    activityBehavior.execute(runExe);
                    // Copies the task id created on the first-arrived execution back to the
                    // arriving one.
                    if (execution instanceof ExecutionEntity) {
                        ((ExecutionEntity)execution).setCurrentTaskId(runExe.getCurrentTaskId());
                    }
                }
            } else {// 不满足汇聚条件，记录变量
                // The arriving execution is only marked by this transient variable and waits here;
                // if it was not first, it was already set inactive.
                execution.setTransientVariable(VariableConstants.JOINNODETHROUGHTSTATE, "notIn");
                logger.warn("不能满足聚合条件，记录变量joinNoteEnterState为notIn");
            }
        } else if (FlowNode.INSET_ENTERWHENFIRSTONE.equals(this.flowNode.getInSet())) {
            // 其中任一路径分支完成，则直接进入汇聚网关

            if (activityBehavior == null) {
                super.leave(execution);
            } else {
                activityBehavior.execute(execution);
            }
            // 首条路径走完 标记其他分支结束
            HistoricActivityInstanceEntityManager hiActMgr = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
            // Finds history instances that target the current activity instance, then the
            // instances that target the first of those; only the first element of each list is
            // used.
            List<HistoricActivityInstanceEntity> targets = hiActMgr.findByTargetId(execution.getProcessInstanceId(), execution.getCurrentActInstId());
            if (targets != null && !targets.isEmpty()) {
                List<HistoricActivityInstanceEntity> preNodes = hiActMgr.findByTargetId(execution.getProcessInstanceId(), targets.get(0).getId());
                if (preNodes != null && !preNodes.isEmpty()) {
                    // That predecessor's activity id is passed to markOtherBranchsEnd with the
                    // "inset" mode.
                    ForkNodeRejectListener.markOtherBranchsEnd(Context.getCommandContext(), (ExecutionEntity)execution, execution.getProcessInstanceId(),
                        preNodes.get(0).getActivityId(), "", "", "inset");
                }
            }
        } else {
            // Fork nodes or joins without the wait-all setting or a join flag pass straight
            // through.
            if (activityBehavior == null) {
                super.leave(execution);
            } else {
                activityBehavior.execute(execution);
            }
        }
    }

    private void calculateAndCacheFirstEnterExecId(DelegateExecution execution, ExecutionEntity proinst, String joinFlag) {
        HiUserActInstEntityManager userInstMgr = Context.getCommandContext().getHiUserActInstEntityManager();// 用户任务实例
        Long firstEnterExecutionId = null;// 第一个进入的execution id
        // The first arrival stores its own id; each later one reads the stored id and is set
        // inactive so it does not advance on its own.
        if (ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst) == null) {// 第一次汇聚
            ForkJoinUtils.setFirstEnterJoinExecution(joinFlag, proinst, execution.getId());
            firstEnterExecutionId = execution.getId();
        } else {// 不是第一次汇聚，将当前execution置成非激活
            firstEnterExecutionId = (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst);
            execution.setActive(false);
        }
        // 设置用户任务当前执行实例
        if (ProcessType.AuditFlow.name().equals(proinst.getProcessType())
                || ProcessType.NoCodeFlow.name().equals(proinst.getProcessType())) {
            List<HiUserActInstEntity> userInsts = userInstMgr.findByActivityAndProinstId(execution.getCurrentActInstId(), execution.getProcessInstanceId());
            for (HiUserActInstEntity i : userInsts) {
                if (WfUtils.isEmpty(i.getCurrentExecutionId())) {
                    i.setCurrentExecutionId(firstEnterExecutionId);
                    userInstMgr.update(i);
                }
            }
        }

    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // Wrapped behaviors that are not flow-node behaviors, and a null one, get the gateway's
        // own trigger.
        if (activityBehavior instanceof FlowNodeActivityBehavior) {
            ((FlowNodeActivityBehavior) activityBehavior).trigger(execution, signalName, signalData);
        } else {
            super.trigger(execution, signalName, signalData);
        }
    }
}
