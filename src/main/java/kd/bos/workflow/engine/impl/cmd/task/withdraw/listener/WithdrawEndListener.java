/*
 * Ends a withdraw by firing a withdraw event, writing an operation log entry when a historic task
 * is present, and adding a close listener. The listener writes the process log once the command
 * context closes. The event payload and the log owner come from the withdraw context and the
 * request context. The scene sets the withdraw type that is reported.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.listener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

/**
 * 撤回扫尾
 */
public class WithdrawEndListener implements IWithdrawListener {

    /**
     * The event and the operation log run right away in the current command context; the text log
     * is deferred to close time, so it contains whatever the context's operation log holds by
     * then.
     */
    @Override
    public void onEvent(WithdrawContext withdrawContext, Object... args) {
        CommandContext commandContext = Context.getCommandContext();
        triggerEvent(withdrawContext, commandContext);
        // 保存操作记录
        HistoricTaskInstanceEntity hiTask = withdrawContext.getHiTask();
        if (hiTask != null) {
            saveOperationLog(commandContext, hiTask.getId(), withdrawContext);
        }

        commandContext.addCloseListener(new DefaultCommandContextCloseListener(WithdrawEndListener.class.getName()) {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
                // 写入流程日志
                WfUtils.addLog("wf_task", ResManager.loadKDString("撤回", "WithdrawEndListener_1", "bos-wf-engine", new Object[0]), withdrawContext.getOperationLog().toString());
            }
        });
    }

    /**
     * Without a process instance no event is fired. Otherwise the payload carries bill, entity,
     * business key, process instance and the request's user.
     */
    private void triggerEvent(WithdrawContext withdrawContext, CommandContext commandContext) {
        ExecutionEntity procInst = withdrawContext.getProcInst();
        if (procInst == null) {
            return;
        }
        Map<String, Object> eventMap = new HashMap<>(16);
        String scene = withdrawContext.getScene();
        eventMap.put("billNo", procInst.getBillNo());
        eventMap.put("entityNum", procInst.getEntityNumber());
        eventMap.put("busKey", procInst.getBusinessKey());
        eventMap.put("processInstanceId", procInst.getId());
        eventMap.put("userId", RequestContext.get().getCurrUserId());
        // The scene chooses withdrawType. The task scene also adds the task id and replaces userId
        // with the task's assignee. An unknown scene leaves out withdrawType.
        switch (scene) {
            case "billUnsubmit":
                eventMap.put("withdrawType", "withdrawByBusinessId");
                break;
            case WithdrawContext.SCENE_EXECUTION:
                eventMap.put("withdrawType", "withdrawByProcessInstanceId");
                break;
            case WithdrawContext.SCENE_HITASK:
                eventMap.put("withdrawType", "withdrawByTaskId");
                eventMap.put("hisTaskId", withdrawContext.getHiTask().getId());
                eventMap.put("userId", withdrawContext.getHiTask().getAssignee());
                break;
            default:
                break;
        }
        // The map is sent as JSON through EventTriggerCmd in the same command context.
        new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId, WithdrawContext withdrawContext) {
        // 记录操作日志
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The timestamp comes from the engine clock, not the system time.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        // The owner defaults to the request's user id, parsed from a string, and is replaced by
        // the context's user id when that one is not empty; e.g. request "100", context 200 gives
        // owner 200.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        if (WfUtils.isNotEmpty(withdrawContext.getUserId())) {
            userId = withdrawContext.getUserId();
        }
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

}
