/*
 * Withdraws a workflow starting from a historic task id. initData loads the task, its process
 * instance and the submitted user action records, and getValidate and withdraw both depend on
 * those fields. If the task's activity belongs to a branch, the records of every activity with the
 * same join flag are collected. withdraw first deletes any sub-processes under a temporary scene,
 * then handles the main process in one of three ways: back to the previous task when already
 * approved, keep the submit node under strong control, or delete the process.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.BackPreTaskWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.TaskWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

/**
 * 待办任务发起撤回
 */
public class WfWithdrawTaskCmd extends AbstractWithdrawCmd {
    // 当前的历史任务ID //
    private Long hiTaskId;
    // 发起撤回动作的用户
    private Long userId;
    /**
     * Historic task the withdraw starts from; it is null when the id is not found, and then the
     * other fields below stay null too.
     */
    private HistoricTaskInstanceEntity hiTask;
    // 流程实例
    private ExecutionEntity procInst;
    // 提交的流水
    private List<HiUserActInstEntity> userActInsts;

    public WfWithdrawTaskCmd(Long hiTaskId, Long userId) {
        this.hiTaskId = hiTaskId;
        this.userId = userId;
    }

    /**
     * The user id is put on the context only when it is not empty, so the end listener otherwise
     * falls back to the request's user.
     */
    @Override
    public void initData(CommandContext commandContext) {
        super.initData(commandContext);
        this.withdrawContext.setScene(WithdrawContext.SCENE_HITASK);
        if (WfUtils.isNotEmpty(userId)) {
            this.withdrawContext.setUserId(userId);
        }
        hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(hiTaskId);

        if (Objects.nonNull(hiTask)) {
            // The process instance and its id both come from the historic task; the entity goes to
            // the validators and the context, and the id is used for the queries.
            procInst = commandContext.getExecutionEntityManager().findById(hiTask.getProcessInstanceId());
            Long procInstId = hiTask.getProcessInstanceId();
            // 找到任务对应的活动实例 //
            List<HistoricActivityInstanceEntity> hiTaskInsts = new ArrayList<>();
            HistoricActivityInstanceEntity hiTaskInst = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(hiTaskId);
            // An activity without a join flag stands alone. Otherwise it is on a branch, and every
            // activity instance in the process with the same join flag is collected, so records
            // from all parallel branches are found.
            if (WfUtils.isEmpty(hiTaskInst.getJoinFlag())) {
                hiTaskInsts.add(hiTaskInst);
            } else {// 是分支线
                hiTaskInsts = commandContext.getHistoricActivityInstanceEntityManager().findByProInstIdAndJoinFlag(procInstId, hiTaskInst.getJoinFlag(), 0L);// 找到同一汇聚标识的活动实例
            }

            // Gathers activity ids, e.g. activities 11 and 12 give [11, 12], and loads the records
            // whose last node is one of them.
            List<Long> hiTaskActInstIds = new ArrayList<>(16);
            for (HistoricActivityInstanceEntity hiTaskActInst : hiTaskInsts) {
                hiTaskActInstIds.add(hiTaskActInst.getId());
            }
            userActInsts = commandContext.getHiUserActInstEntityManager().findByProcAndLastNodeActInstIds(procInstId, hiTaskActInstIds);
            // The process instance and task are stored on the context for the recover and end
            // listeners.
            withdrawContext.setProcInst(procInst);
            withdrawContext.setHiTask(hiTask);
        }
    }

    /**
     * initData must have run first, since procInst and userActInsts are read here.
     */
    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // 子流程中断删除实例
        List<Long> subProcInstIds = getSubProcInstIds();
        if (!subProcInstIds.isEmpty()) {
            List<ExecutionEntity> subProcInsts = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter("id", "in", subProcInstIds));// 子流程
            Map<Long, List<HiUserActInstEntity>> subProcHiUserActInsts = new HashMap<>(16);
            List<HiUserActInstEntity> allSubHiUserActInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter("proInstId", "in", subProcInstIds));// 子流程的流水
            for (HiUserActInstEntity userActInst : allSubHiUserActInsts) {
                Long subProInstId = userActInst.getProinstId();
                List<HiUserActInstEntity> subUserActInsts = subProcHiUserActInsts.get(subProInstId);
                if (subUserActInsts == null) {
                    subUserActInsts = new ArrayList<>(16);
                    subProcHiUserActInsts.put(subProInstId, subUserActInsts);
                }
                subUserActInsts.add(userActInst);
            }
            // 标记场景后，将子流程删除
            this.withdrawContext.setScene("billUnsubmit");
            for (ExecutionEntity subProcInst : subProcInsts) {
                Long subProcInstId = subProcInst.getId();
                // 删除子流程
                new DeleteProcessWithdrawOp(subProcInstId, subProcInst.getBusinessKey(), subProcHiUserActInsts.get(subProcInstId), withdrawContext).withdraw(commandContext);
            }
            this.withdrawContext.setScene(WithdrawContext.SCENE_HITASK);
        }
        // 主流程撤回
        Long procInstId = procInst.getId();// 流程id
        // An approved task is taken back to its previous task, and strong control is checked only
        // when the task is not approved.
        if (isApproved()) {
            // 退回到上一任务
            new BackPreTaskWithdrawOp(procInstId, hiTask, userActInsts, withdrawContext).withdraw(commandContext);
        } else if (WfConfigurationUtil.isSupportStrongControl()) {
            // 强控模式下保留提交节点撤回
            new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
        } else {
            // 删除流程
            new DeleteProcessWithdrawOp(procInstId, procInst.getBusinessKey(), userActInsts, withdrawContext).withdraw(commandContext);
        }
        // Always returns null.
        return null;
    }

    /**
     * The continue-state validator runs on the process instance; the task validator gets the task,
     * instance, records and this command.
     */
    @Override
    public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
        List<IWithdrawValidate> validates = new ArrayList<>();
        validates.add(new ContinueStateWithdrawValidator(procInst));
        validates.add(new TaskWithdrawValidator(hiTask, procInst, userActInsts, this));
        return validates;
    }

}
