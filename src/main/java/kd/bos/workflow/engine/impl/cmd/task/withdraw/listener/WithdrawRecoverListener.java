/*
 * Undoes state that a task changed when a workflow is withdrawn. When a historic task is on the
 * context it restores the dynamic participant and resets manual audit points. It also restores a
 * per-activity reject-and-skip variable, clears composite task marks and recovers delegation. When
 * the withdraw type is process deletion, it notifies the message-channel listener with a terminate
 * event. Nothing happens when the context has no process instance.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.MessageChannelProcessListener;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;

/**
 * 撤回时恢复动态参与者、审核点和委托等状态
 */
public class WithdrawRecoverListener implements IWithdrawListener {
    protected static Log logger = LogFactory.getLog(WithdrawRecoverListener.class);

    /**
     * The task-related steps run only when a historic task is present; the deletion notice depends
     * only on the withdraw type.
     */
    @Override
    public void onEvent(WithdrawContext withdrawContext, Object... args) {
        if (withdrawContext.getProcInst() == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        HistoricTaskInstanceEntity hiTask = withdrawContext.getHiTask();
        ExecutionEntity procInstance = withdrawContext.getProcInst();
        if (hiTask != null) {
            Long hiTaskId = hiTask.getId();
            String historicTaskActId = hiTask.getTaskDefinitionKey();// 任务
            // The task's own execution is used, not the process instance, because the participant
            // and delegate variables live on it.
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(hiTask.getExecutionId());
            recoverDynParticipant(historicTaskActId, commandContext, execution);

            // 重置审核点的验证结果
            AuditPointInstanceEntityManager auditPointInstanceEntityManager = commandContext.getAuditPointInstanceEntityManager();//审核点实例
            List<AuditPointInstanceEntity> auditPointInstances = auditPointInstanceEntityManager.findAuditPointInstancesByTaskId(hiTaskId);// 根据任务获取审核点实例
            if (CollectionUtil.isNotEmpty(auditPointInstances)) {
                for (AuditPointInstanceEntity auditPointInstance : auditPointInstances) {
                    // Automatic-check audit points keep their result; each other point gets an
                    // empty failure reason and the unconfirmed result, and is saved.
                    if (!"automaticchecks".equals(auditPointInstance.getType())) {// 跳过自动检查的审核点
                        auditPointInstance.setFailedReason(new LocaleString());// 重置审核失败原因
                        auditPointInstance.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());// 重置审核结果
                        auditPointInstanceEntityManager.update(auditPointInstance);
                    }
                }
            }

            // 还原拒绝回退到分支出口的内部跳过流程
            QFilter varProcFilter = new QFilter("processInstanceId", "=", procInstance.getId());
            // The variable name is the activity id plus "_rejectToForkInnerAndSkip", e.g.
            // "a1_rejectToForkInnerAndSkip"; the first historic value found is written back onto
            // the process instance.
            List<HistoricVariableInstanceEntity> rejectInnerVars = commandContext.getHistoricVariableInstanceEntityManager().findByQueryFilters(varProcFilter,
                new QFilter("name", "=", String.format("%s_%s", historicTaskActId, "rejectToForkInnerAndSkip")));
            if (rejectInnerVars != null && !rejectInnerVars.isEmpty()) {
                procInstance.setVariable(String.format("%s_%s", historicTaskActId, "rejectToForkInnerAndSkip"), rejectInnerVars.get(0).getValue());
            }

            // 清除复合任务标识
            if (TaskHelper.isComposedTask(hiTaskId)) {// 是否复合任务
                TaskHelper.clearIdentityCompositeTaskId(hiTaskId);
            }

            // 恢复任务的委托状态
            new ResumeDelegateTasksCmd(hiTaskId).execute(commandContext);

            // 同步恢复委托
            Object isDelegate = execution.getTransientVariable("isDelegate");
            // Delegation is recovered unless the transient isDelegate flag is Boolean.TRUE. The
            // flag is then removed so that it does not affect later handling of the same
            // execution.
            if (!(isDelegate != null && Boolean.TRUE.equals(execution.getTransientVariable("isDelegate")))) {
                TaskDelegateUtil.recoverTaskDelegate(commandContext, hiTaskId, Boolean.TRUE, "recoverTask");
            }

            execution.removeTransientVariable("isDelegate");
        }
        // 通知外部系统流程结束
        if (WithdrawContext.TYPE_DELETEPROCESS.equals(withdrawContext.getWithdrawType())) {
            executeMessageChannelProcIntStateListener(procInstance);
        }
    }

    // 恢复动态参与者
    private void recoverDynParticipant(String activityId, CommandContext commandContext, ExecutionEntity executeExe) {
        // The key is the activity id with "currentParticipant" appended, e.g.
        // "a1currentParticipant". Its JSON map is read by activity id: a value found becomes
        // dynParticipant, while a missing variable or entry removes dynParticipant.
        String participantVarKey = activityId + "currentParticipant";
        String currentParticipant = (String) executeExe.getVariable(participantVarKey);
        if (currentParticipant != null) {
            Map<String, String> instanceParticipant = SerializationUtils.fromJsonString(currentParticipant, Map.class);
            String dynamicParticipant = instanceParticipant.get(activityId);
            if (dynamicParticipant != null) {
                executeExe.setVariable("dynParticipant", dynamicParticipant);
            } else {
                executeExe.removeVariable("dynParticipant");
            }
        } else {
            executeExe.removeVariable("dynParticipant");
        }
    }

    /**
     * The event name is set to "terminate" only for this call and restored in finally. Listener
     * failures are logged and swallowed, so the withdraw goes on.
     */
    private void executeMessageChannelProcIntStateListener(ExecutionEntity procInstance) {
        String eventName = procInstance.getEventName();
        try {
            procInstance.setEventName("terminate");
            // 以终止事件触发消息通道流程监听
            logger.debug("MessageChannelProcessListener enter");
            new MessageChannelProcessListener().notify(procInstance);
        } catch (Exception e) {
            logger.info("MessageChannelProcessListener is error : " + WfUtils.getExceptionStacktrace(e));
        } finally {
            procInstance.setEventName(eventName);
        }
    }

}
