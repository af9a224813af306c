/*
 * Withdraws a workflow starting from an execution id: initData resolves the owning process
 * instance and its current user action records, getValidate builds the validators over them, and
 * withdraw carries out the operations. initData has to run first, because the other two methods
 * read procInst and userActInsts, which it fills. Sub-processes are deleted before the main
 * process is handled. The main process is then abandoned, withdrawn while keeping its submit node
 * under strong control, or deleted. The shared withdrawContext carries the scene, user and process
 * instance to the operations and listeners.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.AbandonWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.DeleteProcessWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.op.SaveSubmitNodeWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ExecutionWithdrawValidator;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 根据实例Id撤回
 */
public class WfWithdrawExecutionCmd extends AbstractWithdrawCmd {
    // 流程执行Id
    private Long executionId;
    // 发起撤回动作的用户
    private Long userId;

    /**
     * Process instance that owns the given execution; the validators and withdraw read it, and it
     * is set on the context for the listeners.
     */
    private ExecutionEntity procInst;
    /**
     * Current user action records of that process instance; they are passed to the validator and
     * to the main-process operation.
     */
    private List<HiUserActInstEntity> userActInsts;

    public WfWithdrawExecutionCmd(Long executionId, Long userId) {
        this.executionId = executionId;
        this.userId = userId;
    }

    /**
     * The execution id may point at a child execution, so the process instance is looked up again
     * by its process instance id; if the id is already the instance, both lookups return the same
     * entity.
     */
    @Override
    public void initData(CommandContext commandContext) {
        super.initData(commandContext);
        this.withdrawContext.setScene(WithdrawContext.SCENE_EXECUTION);
        this.withdrawContext.setUserId(this.userId);

        // A missing execution means the data was deleted or the process ended, and the withdraw
        // stops here with a KDException.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if (execution == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(),
                ResManager.loadKDString("对应流程数据被删除，或流程已结束。", "WfWithdrawExecutionCmd_1", "bos-wf-engine", new Object[0]));
        }

        Long procInstId = execution.getProcessInstanceId();
        procInst = commandContext.getExecutionEntityManager().findById(procInstId);
        // The end and recover listeners read the process instance from the context.
        withdrawContext.setProcInst(procInst);
        // 当前流程实例的处理流水
        userActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInstId);
        // Logs the execution id, the process instance id and the record list as one line, for
        // example "5-3-a,b".
        logger.debug(String.format("初始化数据%s-%s-%s", executionId, procInstId, WfUtils.listToString(userActInsts, ",")));
    }

    /**
     * Order matters only as listed: the continue-state check on the process instance comes first,
     * then the execution check, which also receives this command.
     */
    @Override
    public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
        List<IWithdrawValidate> validates = new ArrayList<>();
        validates.add(new ContinueStateWithdrawValidator(procInst));
        validates.add(new ExecutionWithdrawValidator(procInst, userActInsts, this));
        return validates;
    }

    /**
     * The abandon decision is taken before anything changes, because an abandon keeps the
     * sub-processes and deletes only in the non-abandon branch.
     */
    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        boolean isAbandon = isAbandonProc();// 判断废弃问题
        // 子流程中断删除实例
        List<Long> subProcInstIds = getSubProcInstIds();
        if (!subProcInstIds.isEmpty()) {
            List<ExecutionEntity> subProcInsts = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter("id", "in", subProcInstIds));// 子流程

            // Groups the sub-process records by their process instance id: records for
            // sub-processes 1, 1 and 2 give {1:[a,b], 2:[c]}. A sub-process with no records gets
            // null from get below.
            Map<Long, List<HiUserActInstEntity>> subProcHiUserActInsts = new HashMap<>(16);
            List<HiUserActInstEntity> allSubHiUserActInsts = commandContext.getHiUserActInstEntityManager().findByQueryFilters(new QFilter("proInstId", "in", subProcInstIds));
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
            if (isAbandon) {
                // 废弃不需要删除子流程
            } else {
                // While sub-processes are deleted the scene is "billUnsubmit", so events fired
                // during those deletions use that scene; it is set back to the execution scene
                // afterwards so the main-process operation sees the original one.
                this.withdrawContext.setScene("billUnsubmit");
                for (ExecutionEntity subProcInst : subProcInsts) {
                    Long subProcInstId = subProcInst.getId();
                    // 删除子流程
                    new DeleteProcessWithdrawOp(subProcInstId, subProcInst.getBusinessKey(), subProcHiUserActInsts.get(subProcInstId), withdrawContext).withdraw(commandContext);
                }
                this.withdrawContext.setScene(WithdrawContext.SCENE_EXECUTION);
            }
        }
        // 主流程撤回
        if (isAbandon) {
            // 废弃
            new AbandonWithdrawOp(procInst, withdrawContext).withdraw(commandContext);
        } else {
            Long procInstId = procInst.getId();// 流程id
            // Strong control keeps the submit node instead of deleting the whole process.
            if (WfConfigurationUtil.isSupportStrongControl()) {
                // 强控模式下保留提交节点撤回
                new SaveSubmitNodeWithdrawOp(procInstId, userActInsts, withdrawContext).withdraw(commandContext);
            } else {
                // 删除流程
                new DeleteProcessWithdrawOp(procInstId, procInst.getBusinessKey(), userActInsts, withdrawContext).withdraw(commandContext);
            }
        }
        // No result object is produced; callers receive null.
        return null;
    }

}
