/*
 * Helpers for withdrawing workflow tasks, working over runtime executions and historic activity
 * instances. getExecutionEntity picks the execution to withdraw for a business key, with an extra
 * resolution step when it sits on a Yunzhijia node. isProcessPause reports whether the latest
 * historic activity is an unhandled human node. getHistoricActivityByCurActInstId walks backwards
 * through historic activity instances, using checkPreNode, to find the node a withdraw returns to.
 * Each step back follows findByTargetId twice: first to the incoming instances, then to the nodes
 * before those.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 工作流撤回工具类
 */
public class WithdrawTaskUtil {

    /**
     * Static helpers only; no instances.
     */
    private WithdrawTaskUtil() {
    }

    /**
     * Returns the first active, non-scope execution for the business key in query order, or null
     * if there is none. A node whose activity id contains "YunzhijiaTask" gets the extra
     * resolution below, which may itself yield null or throw.
     */
    public static ExecutionEntity getExecutionEntity(final CommandContext commandContext, final String businessKey) {
        ExecutionEntity execution = null;
        final EntityQueryBuilder<ExecutionEntity> eb = commandContext.getExecutionEntityManager().createQueryBuilder();
        eb.addFilter("businessKey", businessKey);
        final List<ExecutionEntity> list = commandContext.getExecutionEntityManager().findByQueryBuilder(eb);
        for (final ExecutionEntity entity : list) {
            if (entity.isActive() && !entity.isScope()) {
                execution = entity;
                break;
            }
        }

        // There may be several historic instances of the same Yunzhijia activity, so the one that
        // is actually current must be identified before matching an execution.
        if (execution != null && execution.getActivityId().contains("YunzhijiaTask")) {// 云之家云端节点撤回
            final HistoricActivityInstanceEntityManager hiactManager =
                    commandContext.getHistoricActivityInstanceEntityManager();

            final List<HistoricActivityInstanceEntity> haiEntiys = hiactManager.findByActivityId(execution.getProcessInstanceId(), execution.getActivityId());
            if (haiEntiys != null && !haiEntiys.isEmpty()) {
                // Follows the first instance's source element, whose target element id names the
                // activity instance treated as current. The matching instance must be in the same
                // list, or the withdraw is refused.
                final Long targetId = hiactManager.findById(haiEntiys.get(0).getSourceElementId()).getTargetElementId();
                HistoricActivityInstanceEntity currentActInst = null;
                for (final HistoricActivityInstanceEntity i : haiEntiys) {
                    if (i.getId().longValue() == targetId.longValue()) {
                        currentActInst = i;
                        break;
                    }
                }
                if (currentActInst == null) {
                    throw new KDException(WFErrorCode.processSuspendSimple());
                }

                // 按当前节点实例id查找执行实例
                execution = null;
                for (final ExecutionEntity e : list) {
                    if (WfUtils.isNotEmpty(e.getCurrentActInstId()) && e.getCurrentActInstId().longValue() == currentActInst.getId().longValue()) {
                        execution = e;
                        break;
                    }
                }
            }
            else { // 节点撤回不可用
                throw new KDException(WFErrorCode.processSuspendSimple());
            }
        }

        return execution;
    }

    /**
     * 判断流程是否暂停：最后一个节点为人工、审批或云之家节点，且尚未处理
     */
    public static boolean isProcessPause(final CommandContext commandContext, final Long processInstanceId) {
        boolean pause = false;
        final List<HistoricActivityInstanceEntity> list =
                commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
        if (!list.isEmpty()) {
            // The last element returned by the manager is treated as the latest activity. An empty
            // list counts as not paused.
            final HistoricActivityInstanceEntity lastOne = list.get(list.size() - 1);
            if ((lastOne.getActivityType().equals("UserTask") ||
                    lastOne.getActivityType().equals("AuditTask") ||
                    lastOne.getActivityType().equals("YunzhijiaTask"))
                    && WfUtils.isEmpty(lastOne.getExecutionType())) { // 暂未处理
                pause = true;
            }
        }
        return pause;
    }

    /**
     * Returns true when some node two findByTargetId levels before hisActInst is a
     * StartSignalEvent, meaning the node directly follows the process start. The break exits only
     * the inner loop, but once true the result stays true.
     */
    public static boolean checkPreNode(final CommandContext commandContext, final HistoricActivityInstanceEntity hisActInst) {
        boolean first = false;
        final HistoricActivityInstanceEntityManager hisActivityManager = commandContext.getHistoricActivityInstanceEntityManager();
        final List<HistoricActivityInstanceEntity> seqNodes = hisActivityManager.findByTargetId(hisActInst.getProcessInstanceId(),
                hisActInst.getId());
        for (final HistoricActivityInstanceEntity seqInst : seqNodes) {
            final List<HistoricActivityInstanceEntity> preNodes = hisActivityManager.findByTargetId(hisActInst.getProcessInstanceId(),
                    seqInst.getId());
            for (final HistoricActivityInstanceEntity nodeInst : preNodes) {
                if (nodeInst.getActivityType().equals("StartSignalEvent")) {
                    first = true;
                    break;
                }
            }
        }

        return first;
    }

    /**
     * 根据当前节点查找其前驱节点历史实例<br>
     * 1. 人工任务节点：其前为开始事件或无处理人时直接返回，否则不可撤回<br>
     * 2. 自动执行或跳过的节点：递归向前查找
     */
    public static HistoricActivityInstanceEntity getHistoricActivityByCurActInstId(final CommandContext commandContext,
                                                                                   final Long currentActInstId) {
        // Set when a predecessor blocks the withdraw. The error is raised only after all incoming
        // instances are examined, so a returnable node on another incoming branch still wins.
        boolean canRecall = true;

        final HistoricActivityInstanceEntityManager hisActivityManager = commandContext.getHistoricActivityInstanceEntityManager();
        final HistoricActivityInstanceEntity curHisActInst = hisActivityManager.findById(currentActInstId);

        final List<HistoricActivityInstanceEntity> seqNodes = hisActivityManager.findByTargetId(curHisActInst.getProcessInstanceId(),
                curHisActInst.getId());
        // A node with no incoming instance has nothing to return to; the error carries its
        // activity id.
        if (seqNodes == null || seqNodes.isEmpty()) {
            throw new WFException(WFErrorCode.findPreActivitInstance(), curHisActInst.getActivityId());
        }

        for (final HistoricActivityInstanceEntity seqInst : seqNodes) {
            final List<HistoricActivityInstanceEntity> preNodes = hisActivityManager.findByTargetId(curHisActInst.getProcessInstanceId(),
                    seqInst.getId());

            if (preNodes.size() > 0) {
                // Only the first predecessor of each incoming instance is examined.
                final HistoricActivityInstanceEntity nodeInst = preNodes.get(0);
                switch (nodeInst.getActivityType()) {
                    case "UserTask":
                        final boolean first = checkPreNode(commandContext, nodeInst);
                        // Example: if current node C follows AutoTask B, which follows UserTask A
                        // right after the start, the AutoTask case recurses from B,
                        // checkPreNode(A) is true, and A is returned.
                        if (first || nodeInst.getAssigneeId() == null) {
                            return nodeInst;
                        }
                        else {
                            canRecall = false;
                        }
                        break;
                    case "AuditTask":
                        // An audit node that ran automatically or was skipped is passed over by
                        // recursing from it; a manually handled one blocks the withdraw.
                        if (nodeInst.getExecutionType().equals("byAuto")
                                || nodeInst.getExecutionType().equals("skip")) {
                            return getHistoricActivityByCurActInstId(commandContext, nodeInst.getId());
                        }
                        else {
                            canRecall = false;
                        }
                        break;
                    case "AutoTask":
                        // Automatic tasks are always passed over.
                        return getHistoricActivityByCurActInstId(commandContext, nodeInst.getId());
                    case "YunzhijiaTask":
                        // A Yunzhijia node is passed over only when skipped.
                        if ("skip".equals(nodeInst.getExecutionType())) {
                            return getHistoricActivityByCurActInstId(commandContext, nodeInst.getId());
                        }
                        else {
                            canRecall = false;
                        }
                        break;
                    // Any other activity type neither returns nor blocks. If every branch ends
                    // here, the method returns null without an error.
                    default:
                        break;
                }
            }
        }

        if (!canRecall) {
            throw new WFException(WFErrorCode.withdrawError());
        }
        return null;
    }
}
