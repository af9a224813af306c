/*
 * Performs the automatic decision configured for an expired user task, and supplies the form entry
 * for choosing that behaviour. execute reloads the task, takes a per-task distributed lock and
 * finds the decision option whose number equals the configured decision. It then locates the
 * matching time-control setting to read the multilingual opinion and handler text. Next it asks
 * whether a reject must be removed for a fork branch. Unless that check stops a reject or
 * force-reject, it clears the participants' to-dos, resumes delegated tasks and runs the task
 * helper's auto audit. Other paths end without changing the task.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class ExpireAutoAuditOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireAutoAuditOperation.class);

    /**
     * These keys name both the entries of params and the fields of the time control's JSON config.
     * PROCESS_HANDLER is used only to build a multilingual key.
     */
    public static final String AUTO_DECISION_WHEN_MATCH = "autoDecisionWhenMatch";
    public static final String PROCESS_HANDLER = "processHandler";
    public static final String AUTO_OPINION_WHEN_MATCH = "autoOpinionWhenMatch";
    /**
     * Marker string passed to ResumeDelegateTasksCmd when delegated tasks are resumed before the
     * auto audit.
     */
    public static final String AUTOAUDITTASK = "expireAutoAuditTask";

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        if (params != null) {
            String autoDecisionWhenMatch = (String) params.get(AUTO_DECISION_WHEN_MATCH);
            String autoOpinionWhenMatch = (String) params.get(AUTO_OPINION_WHEN_MATCH);

            Long taskId = context.getTaskId();
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            // No task row means there is nothing left to decide, so the lock is never taken.
            if (task == null) {
                logger.debug("task Id 为：" + context.getTaskId() + "的任务已经被处理!");
                return;
            }
            // The lock key uses the same EXPIREOPERATION format as the plugin expire operation, so
            // two expire actions on one task run one at a time. try-with-resources closes the lock
            // when the block ends.
            try (DLock lock = DLock
                .create(String.format(LockConstants.EXPIREOPERATION, context.getTaskId()),
                    String.format(ResManager.loadKDString("执行过期跳过[%s]", "ExpireAutoAuditOperation_1", "bos-wf-engine"), context.getTaskId()))
                .fastMode()) {
                // Waits up to 60 seconds (60 * 1000 milliseconds). If another holder keeps the
                // lock longer, this run only logs and skips.
                boolean lockNotNeededOrSuccess = lock.tryLock(60 * 1000);
                Long processInstanceId = context.getProcessInstanceId();
                if (lockNotNeededOrSuccess) {
                    UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(context.getProcessDefinitionId(), processInstanceId, context.getElementId());
                    // 获取自动处理决策
                    DecisionOption autoDecision = null;
                    // The first decision option whose number equals the configured decision wins.
                    // With no match the task is left untouched.
                    for (DecisionOption d : userTask.getDecisionOptions()) {
                        if (d.getNumber().equals(autoDecisionWhenMatch)) {
                            autoDecision = d;
                            break;
                        }
                    }

                    if (autoDecision != null) {
                        // The participant-as-auditor flag from params is applied to a clone rather
                        // than to the user task's own AutoAudit object.
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        // 复制自动处理配置
                        AutoAudit autoAudit = userTask.getAutoAudit().clone();
                        // 设置参与人是否作为审核人
                        autoAudit.setParticipantAsAutoAuditor((Boolean)params.get("participantAsAutoAuditor"));

                        /**
                         * 查找多语言key，指定处理人key，处理意见key
                         */
                        List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
                        // id and cfg stay empty when no time control matches.
                        String id = "", cfg = "";
                        if (tcs != null && !tcs.isEmpty()) {
                            for (TimeControl tc : tcs) {
                                ExpireOperation op = tc.getOperation();
                                // A time control matches when all of these hold: its operation is
                                // this auto-audit operation (the value from getOperationMeta), it
                                // has a config, and that config's opinion and decision equal the
                                // ones in params. The first match is used.
                                if (op != null && "autoAuditExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                                    Map<String, String> config = (Map<String, String>)SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                                    if (autoOpinionWhenMatch.equals(config.get(AUTO_OPINION_WHEN_MATCH)) && autoDecisionWhenMatch.equals(config.get(AUTO_DECISION_WHEN_MATCH))) {
                                        id = tc.getId();
                                        cfg = op.getConfig();
                                        break;
                                    }
                                }
                            }
                        }
                        // For task definition key UserTask1 and time control id tc1, the opinion
                        // key becomes
                        // UserTask1.expireModel.timeControls.[tc1].operation.config.autoOpinionWhenMatch.
                        // The handler key differs only in its last segment, and the raw matching
                        // config is passed with each key.
                        String autoOpinionWhenMatchMultiKey = String
                            .format("%s.expireModel.timeControls.[%s].operation.config." + AUTO_OPINION_WHEN_MATCH, task.getTaskDefinitionKey(), id);
                        String processHandlerMatchMultiKey = String
                            .format("%s.expireModel.timeControls.[%s].operation.config." + PROCESS_HANDLER, task.getTaskDefinitionKey(), id);
                        ILocaleString localOpinion = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), autoOpinionWhenMatchMultiKey, cfg);
                        ILocaleString processHandler = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), processHandlerMatchMultiKey, cfg);

                        // Participants are read before the auto audit changes the task, and this
                        // list is what their to-dos are deleted for.
                        List<Long> users = TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId);
                        CommandContext commandContext = Context.getCommandContext();

                        // 判断自动拒绝是否分支任务
                        String elementId = context.getElementId();
                        String decNumber = autoDecision.getNumber();
                        String rejectTargetId = null;
                        // Only a reject or force-reject decision whose first reject option is
                        // non-null supplies a target. Otherwise the fork check runs with a null
                        // target.
                        if (("reject".equalsIgnoreCase(decNumber) || "forceReject".equalsIgnoreCase(decNumber)) && WfUtils.isNotEmptyForCollection(autoDecision.getRejectOptions())
                            && autoDecision.getRejectOptions().get(0) != null) {
                            rejectTargetId = autoDecision.getRejectOptions().get(0).getItemId();
                        }
                        // removeReject is computed for every decision but only matters for the two
                        // reject kinds.
                        boolean removeReject = new JudgeForkTaskCanRejectCmd(processInstanceId, elementId, rejectTargetId).execute(commandContext);
                        /**
                         * 决策为【拒绝】、【强制拒绝】且判定需移除拒绝时，不执行自动处理逻辑，否则执行自动处理。
                         */
                        if (!WfUtils.isNotEmpty(decNumber)
                            || (!("reject".equalsIgnoreCase(decNumber) || "forceReject".equalsIgnoreCase(decNumber)) || !removeReject)) {
                            // Worked through: an agree decision runs the auto audit whatever
                            // removeReject is. A reject with removeReject false also runs it,
                            // while a reject with removeReject true goes to the else branch.
                            logger.debug(String.format("ExpireAutoAuditOperation execute processInstanceId:%s,decNumber:%s,removeReject:%s,taskId:%s", processInstanceId, decNumber, removeReject, taskId));
                            // To-dos are removed only when the automatic handling runs; a stopped
                            // reject leaves the task's to-dos with its participants.
                            commandContext.getMessageService().deleteToDo(taskId, users);
                            // 恢复已经被代理的任务
                            new ResumeDelegateTasksCmd(taskId, AUTOAUDITTASK).execute(commandContext);
                            // 执行自动审核
                            taskHelper.doAutoAudit(task.getExecution(), autoAudit, autoDecision, localOpinion, processHandler, true);
                        } else {
                            logger.debug(String.format("ExpireAutoAuditOperation stop processInstanceId:%s,decNumber:%s,removeReject:%s,taskId:%s", processInstanceId, decNumber, removeReject, taskId));
                        }
                    }
                } else {
                    logger.debug("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }

        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // value must equal the operation number tested in execute, since time controls are matched
        // on it. formId names the form that edits this operation's config.
        meta.put("value", "autoAuditExpire");
        meta.put("name", ResManager.loadKDString("自动处理", "ExpireAutoAuditOperation_2", "bos-wf-engine"));
        meta.put("formId", "wf_autoauditoperation");

        return meta;
    }
}
