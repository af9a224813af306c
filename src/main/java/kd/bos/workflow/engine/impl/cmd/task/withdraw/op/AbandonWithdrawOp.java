/*
 * Withdraws a whole bill by ending its process instance, or by sending it back to a user node when
 * configuration allows. withdraw records the instance and withdraw type on the shared
 * WithdrawContext, appends the bill number to the context's operation log, and runs the
 * process-level execution listeners for the "withdraw_audited_proc" event. It then chooses one of
 * two commands, appends a success line to the same log, and returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillWithdrawJumpToUserNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 整单撤销终止流程
 *
 */
public class AbandonWithdrawOp implements IWithdrawOp {
    protected static Log logger = LogFactory.getLog(AbandonWithdrawOp.class);
    private ExecutionEntity procInstance;
    private WithdrawContext withdrawContext;

    public AbandonWithdrawOp(ExecutionEntity procInstance, WithdrawContext withdrawContext) {
        this.procInstance = procInstance;
        this.withdrawContext = withdrawContext;
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // The instance and type are written into the context before anything else, so later
        // readers of the same WithdrawContext see an abandon-style withdraw.
        withdrawContext.setProcInst(procInstance);
        withdrawContext.setWithdrawType(WithdrawContext.TYPE_ABANDONPROCESS);
        // 修改日志信息
        StringBuilder operationLog = withdrawContext.getOperationLog();
        operationLog.append(String.format(
            ResManager.loadKDString("单据【%s】", "UnsubmitBillDealProcess_4", "bos-wf-engine", new Object[0]),
            procInstance.getBillNo()));

        Long procInstId = procInstance.getProcessInstanceId();
        kd.bos.workflow.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(procInstance.getProcessDefinitionId(), procInstId);
        /* 增加为事件ID增加值 */
        if (StringUtils.isNotEmpty(withdrawContext.getOperationName())) {
            String operationName = withdrawContext.getOperationName();
            // The operation name is stored as a local variable before the listeners run, so they
            // can read it; with an empty name no variable is set here.
            procInstance.setVariableLocal(VariableConstants.EXCEPTIONEVENT, operationName);
        }
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeExecutionListeners(process,
            procInstance, "withdraw_audited_proc");

        // The jump branch needs both configuration switches and a top-level instance with no super
        // execution; a sub-process instance, or either switch off, always takes the abandon
        // branch.
        if (WfConfigurationUtil.isSupportStrongControl() && WfConfigurationUtil.isBillWithdrawJumpToUserNode()
            && procInstance.getSuperExecution() == null) {
            logger.debug("procInstId:" + procInstId + "BillWithdrawJumpToUserNodeC");
            new BillWithdrawJumpToUserNodeCmd(procInstId, false).execute(commandContext);
        } else {
            ILocaleString cause = ResManager.getLocaleString("整单撤回终止流程",
                "UpgradeWithdrawTaskCmd_115", "bos-wf-engine");
            // Abandoning uses the bill-abort dynamic type with a localized cause; afterwards the
            // instance is marked inactive and written back through the execution manager.
            new AbandonProcessCmd(procInstId, cause, VariableConstants.DYNTYPE_BILLABORT).execute(commandContext);
            logger.debug("procInstId:" + procInstId + "AbandonProcessCmd");
            procInstance.setActive(false);
            commandContext.getExecutionEntityManager().update(procInstance);
        }
        operationLog.append(ResManager.loadKDString("整单撤回成功", "AbandonWithdrawOp_0", "bos-wf-engine", new Object[0]));
        // Callers receive no WithdrawResult from this operation; its visible outcome is the
        // operation log and the commands it ran.
        return null;
    }
}
