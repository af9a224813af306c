/*
 * Completes a batch of workflow tasks for one user and records a per-task outcome in a shared
 * BatchOperateResult. handleTask iterates the task entities that verifyTask loads, so verifyTask
 * must run first. handleTask filters each task by suspension state, participation and optional
 * plugin validation, then completes the survivors together through TaskHelper and writes operation
 * logs and compensation data. handleCompensationTasks is a separate per-task path: it reloads the
 * tasks, resolves decision parameters from the process model, adds comments, runs the listener
 * hooks and completes each task. Along the way it collects event parameters and composite task
 * ids, which triggerTaskComplateEvent and revoteCompositeTask consume afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskCompleteEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;

public class CompleteTaskCmd extends HandleTask implements Command<BatchOperateResult> {

    protected static Log logger = LogFactory.getLog(CompleteTaskCmd.class);

    /**
     * Source of the audit message, decision number and operator id that verifyTask checks and
     * setVariables copies into the variables.
     */
    protected CompleteOperationParam completeOperationParam;
    // 流程变量
    protected Map<String, Object> variables;
    // 审批结果编码
    protected String decOptionNumber;
    // 审批意见
    protected String auditMessage;
    // 待办Id
    protected List<Long> taskIds;

    /**
     * Acting user; validateTaskEntity requires an identity link with this id, and getUserId falls
     * back to the request user when it is empty.
     */
    protected Long userId;

    /**
     * Null lets handleTodoTask choose the mode from the batch size; TRUE or FALSE forces it.
     */
    protected Boolean asyncTodo = null;

    // 是否校验
    protected Boolean verifyValidate = Boolean.FALSE;

    protected boolean compensation = false;

    /**
     * Accumulates success and failure counts plus one OperateResult per checked task;
     * validateTaskEntity and handleTask both write into it.
     */
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();
    // 校验通过的返回
    protected List<TaskEntity> taskEntitys;

    /**
     * One entry per task completed in handleCompensationTasks, sent as a whole by
     * triggerTaskComplateEvent.
     */
    private List<TaskCompleteEventParams> taskCompleteEventParams = new ArrayList<>();

    /**
     * Parameters of the task most recently handled in handleCompensationTasks;
     * triggerTaskComplateEvent reads its audit message.
     */
    protected Map<String, Object> compensationVariables = null;

    /**
     * Decided once per handleCompensationTasks run; it gates both dealCompositeTask and
     * revoteCompositeTask.
     */
    private boolean dealWithCompositeTask = false;

    /**
     * Tasks whose composite tasks need a new vote, gathered by dealCompositeTask.
     */
    private List<Long> compositeTaskIds = new ArrayList<>();

    /**
     * Composite tasks found for the latest non-reject task in dealCompositeTask, later handed to
     * RevoteCompositeTaskIdCmd.
     */
    private List<TaskEntity> compositeTaskEntities = null;

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // Returns null here; the batch logic lives in the protected steps below.
        return null;
    }

    protected ResultInfo verifyTask() {
        // Input checks run before the database load, and each failure is returned as a ResultInfo
        // with a localized message instead of being thrown.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ResultInfo(Boolean.FALSE, ResManager.loadKDString("传入的任务ID不能为空。", "CompleteTaskCmd_0", "bos-wf-engine", new Object[0]));
        }

        if (WfUtils.isEmpty(completeOperationParam.getAuditMessage())) {
            return new ResultInfo(Boolean.FALSE, ResManager.loadKDString("传入的审批意见不能为空。", "CompleteTaskCmd_1", "bos-wf-engine", new Object[0]));
        }

        if (WfUtils.isEmpty(completeOperationParam.getDecOptionNumber())) {
            return new ResultInfo(Boolean.FALSE, ResManager.loadKDString("传入的决策项编码不能为空。", "CompleteTaskCmd_2", "bos-wf-engine", new Object[0]));
        }

        CommandContext commandContext = Context.getCommandContext();
        // On success taskEntitys holds the loaded tasks; only an empty result fails, so fewer
        // entities than ids still passes.
        taskEntitys = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
        if (taskEntitys == null || taskEntitys.isEmpty()) {
            return new ResultInfo(Boolean.FALSE, ResManager.loadKDString("任务不存在。", "CompleteTaskCmd_3", "bos-wf-engine", new Object[0]));
        }

        return new ResultInfo(Boolean.TRUE);
    }

    protected ResultInfo verifyTaskDecision() {
        // Always passes; a subclass can override it to add decision checks.
        return new ResultInfo(true);
    }

    protected void setVariables() {
        // Each default is filled only when the caller left the key unset, so explicit variables
        // win.
        if (!variables.containsKey(VariableConstants.AUDITMESSAGE)) {
            variables.put(VariableConstants.AUDITMESSAGE, completeOperationParam.getAuditMessage());
        }
        if (!variables.containsKey(VariableConstants.AUDITNUMBER)) {
            variables.put(VariableConstants.AUDITNUMBER, completeOperationParam.getDecOptionNumber());
        }
        if (!variables.containsKey(VariableConstants.AUDITUSERID)) {
            Long auditUserId = RequestContext.get().getCurrUserId();
            // A non-empty operator id replaces the request user; for example, operator 42 with
            // request user 7 stores 42.
            if (WfUtils.isNotEmpty(completeOperationParam.getOperaterId())) {
                auditUserId = completeOperationParam.getOperaterId();
            }
            variables.put(VariableConstants.AUDITUSERID, auditUserId);
        }
        if (variables != null && variables.get(VariableConstants.TERMINAL) == null) {
            variables.put(VariableConstants.TERMINAL, RequestContext.get().getClient());
        }
        // Unlike the keys above, auditTime is always overwritten with the current epoch
        // milliseconds.
        variables.put("auditTime", new Date().getTime());
    }

    private ResultInfo validateTaskEntity(TaskEntity taskEntity) {
        // 添加任务挂起校验
        String suspensionState = taskEntity.getSuspensionState();
        // An empty suspension state counts as active; any other code than the active one blocks
        // the task.
        if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            // The failure is recorded here, so the caller only has to skip the task when the
            // result is false.
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format("[%s-%s]%s", taskEntity.getId(), taskEntity.getBillNo(), ResManager.loadKDString("任务被挂起，不能处理。", "CompleteTaskCmd_14", "bos-wf-engine", new Object[0]));
            batchOperateResult.getOperateResults().add(new OperateResult("complete", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
            return new ResultInfo(false);
        }
        // 参与人校验
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        // A participant is any identity link whose user id equals userId; a null userId matches no
        // link.
        IdentityLinkEntity identityLink = identityLinks.stream().filter(item -> item.getUserId().equals(userId)).findFirst().orElse(null);
        if (identityLink == null) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format("[%s]%s", userId, ResManager.loadKDString("不是任务参与人。", "CompleteTaskCmd_15", "bos-wf-engine", new Object[0]));
            batchOperateResult.getOperateResults().add(new OperateResult("complete", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
            return new ResultInfo(false);
        }
        return new ResultInfo(true);
    }

    protected void handleTask(CommandContext commandContext) {
        // The per-task checks catch their own exceptions; the batch completion then runs once for
        // all tasks that passed. The outer catch only logs, so the method never throws and
        // batchOperateResult is the only outcome.
        try {
            List<TaskEntity> ts = new ArrayList<>();
            StringBuilder logInfoBuilder = new StringBuilder();
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            for (TaskEntity taskEntity : taskEntitys) {
                try {
                    // 如果任务校验校验失败，则跳过当前操作
                    ResultInfo resultInfo = validateTaskEntity(taskEntity);
                    if (!resultInfo.isSuccess()) {
                        continue;
                    }
                    // 处理前监听器
                    executeBeforeHandleTaskListeners(taskEntity, this.variables);
                    boolean verifySuccess = true;
                    // With verifyValidate left at its FALSE default, every participant of an
                    // active task passes.
                    if (verifyValidate) {
                        verifySuccess = taskHelper.isValidate(taskEntity, this.variables);
                    }
                    if (verifySuccess) {

                        // The task is hidden from display and persisted before it joins the batch.
                        if (taskEntity.isDisplay()) {
                            taskEntity.setDisplay(Boolean.FALSE);
                            commandContext.getTaskEntityManager().update(taskEntity);
                        }

                        // 处理成功情况
                        batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
                        batchOperateResult.getOperateResults().add(
                                new OperateResult("complete", "success", "",
                                        taskEntity.getId(), taskEntity.getBillNo()));
                        // 添加校验通过的任务信息
                        ts.add(taskEntity);
                        // 添加日志
                        logInfoBuilder.append(taskEntity.getId()).append(",");
                    } else {
                        // 处理失败情况
                        batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                        String msg = String.format("%s[%s]%s", taskEntity.getEntityName().getLocaleValue(),
                                taskEntity.getBillNo(), ResManager.loadKDString("任务处理过程中校验操作插件失败。", "CompleteTaskCmd_4", "bos-wf-engine", new Object[0]));
                        batchOperateResult.getOperateResults().add(new OperateResult("complete", "failed", msg, taskEntity.getId(),
                                taskEntity.getBillNo()));
                    }
                    // Set after both the success and the plugin-failure branch, but not when an
                    // exception is thrown above.
                    taskEntity.setTransientVariable(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));

                    batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                    String msg = String.format(ResManager.loadKDString("任务[%1$s-%2$s]处理过程中发生异常[%3$s]。", "CompleteTaskCmd_5", "bos-wf-engine", new Object[0]),
                            taskEntity.getId(), taskEntity.getBillNo(), e.getMessage());
                    batchOperateResult.getOperateResults().add(new OperateResult("complete", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
                }
            }

            // 设置验证结果
            batchOperateResult.setValidateMsg(String.format(ResManager.loadKDString("[%1$s][%2$s]条任务，成功[%3$s]条，失败[%4$s]条。", "CompleteTaskCmd_6", "bos-wf-engine", new Object[0]),
                    "executeComplete",
                    null == taskIds ? 0 : taskIds.size(),
                    batchOperateResult.getSucessCount(),
                    batchOperateResult.getFailedCount()));

            // 如果校验之后，没有可以处理的任务，则直接返回
            if (ts.isEmpty()) {
                // With nothing passing, no completion, history or audit log work is done.
                return;
            }

            // An exception in any later step turns the tasks counted as successes into failures.
            try {
                // 处理待办任务
                handleTodoTask(taskHelper, ts);

                // 删除未处理的协作任务
                dealUndealCoordindateTask(commandContext, taskHelper, ts);

                // 该变量保存到历史记录中
                variables.put(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
                // Stored as the string "true"; getHandleTaskParameters later copies this key into
                // the parameters it builds.
                variables.put(VariableConstants.SAVEDLOGMARK, String.valueOf(true));
                // 创建补偿任务
                planBatchCompensationTaskJob(ts);

                // 添加历史记录
                taskHelper.addOperationLogForTasks(commandContext, ts, variables, userId);

                // 收集异步补偿数据
                taskHelper.gatherAsyncCompensationData(ts);

            } catch (Exception e) {
                logInfoBuilder.append(String.format(ResManager.loadKDString("系统异常：%s", "CompleteTaskCmd_7", "bos-wf-engine", new Object[0]), e.getMessage()));
                logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
                // Each success entry belongs to a task in ts, because each success added exactly
                // one entry and one ts element. For example, 4 passed and 1 failed becomes 0
                // successes and 5 failures.
                for (OperateResult operateResult : batchOperateResult.getOperateResults()) {
                    if ("success".equals(operateResult.getOperateStatus())) {
                        operateResult.setOperateStatus("failed");
                        operateResult.setOperateMsg(String.format(ResManager.loadKDString("任务[%1$s-%2$s]处理过程中发生异常[%3$s]。", "CompleteTaskCmd_5", "bos-wf-engine", new Object[0]),
                                operateResult.getTaskId(), operateResult.getBillNo(), e.getMessage()));
                    }
                }
                batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() - ts.size());
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + ts.size());
            }

            // 记录日志
            if (logInfoBuilder.length() > 0) {
                WfUtils.addLog("wf_task", ResManager.loadKDString("提交审批任务", "CompleteTaskCmd_8", "bos-wf-engine", new Object[0]),
                        logInfoBuilder.toString());
            }

        } catch (Exception e) {
            // Swallowed after logging, so callers learn of failures only through
            // batchOperateResult.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    // 根据业务需求决定是否发送异步补偿
    protected void planBatchCompensationTaskJob(List<TaskEntity> taskEntities) {
    }

    // 定时补偿任务
    protected void planCompensationTaskJob(TaskHelper taskHelper, TaskEntity taskEntity) {
        // Schedules the job with the shared variables map, so the job sees whatever that map holds
        // at this point.
        taskHelper.planCompensationTaskJob(taskEntity, variables);
    }

    // 删除未处理的协作任务，可以被子类重写
    protected void dealUndealCoordindateTask(CommandContext commandContext, TaskHelper taskHelper, List<TaskEntity> ts) {
        taskHelper.deleteUndealCoordinateTask(commandContext, ts);
    }

    // 快速批量提交
    protected void handleTodoTask(TaskHelper taskHelper,List<TaskEntity> tasks) {
        // Without an explicit setting, more than one task runs asynchronously; for example, 3
        // tasks give async true and 1 task gives false.
        boolean async = asyncTodo != null ? asyncTodo : (tasks.size() > 1);
        taskHelper.quickBatchCompleteTask(tasks, userId, async);
    }

    protected ResultInfo handleCompensationTasks(CommandContext commandContext) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        // 是否做过处理
        taskEntitys = commandContext.getTaskEntityManager().findByTaskIds(taskIds.toArray(new Long[0]), false);
        if (taskEntitys == null || taskEntitys.isEmpty()) {
            return new ResultInfo(Boolean.FALSE, String.format(ResManager.loadKDString("任务[%s]已经被处理", "CompleteTaskCmd_9", "bos-wf-engine", new Object[0]), taskIds.get(0)));
        }

        // Decided once before the loop, because the decision also writes false back into
        // variables; each task in this batch sees the same answer.
        this.dealWithCompositeTask = this.isNeedDealWithCompositeTask();

        for (TaskEntity taskEntity : taskEntitys) {
            this.dealCompositeTask(commandContext, taskHelper, taskEntity);

            // 获取批处理参数
            compensationVariables = getHandleTaskParameters(taskEntity);

            // The comment and attachment are added unless the caller set nocomment; an empty
            // variables map always gets them.
            if (variables.isEmpty() || variables.get("nocomment") == null) {
                // 添加留言/附件
                Comment comment = taskHelper.addComment(taskEntity.getId(), null, userId, null, compensationVariables);
                taskHelper.addHiAttachment(comment, compensationVariables);
            }

            Object terminal = variables.get(VariableConstants.TERMINAL);
            if (terminal != null) {
                taskHelper.updateTaskHandleLogForTasks(commandContext, taskEntity.getId(), terminal, getUserId());
            }

            // Overwrites any caller value with userId, even a null one, before the listeners run.
            variables.put(VariableConstants.AUDITUSERID, userId);

            // 执行任务处理监听器
            executeHandleTaskListeners(taskEntity, variables);
            // 收集事件参数
            parseEventParams(taskEntity, variables);

            // 标识同步完成任务
            taskEntity.setTransientVariable(VariableConstants.SYNCTASKCOMPLATE, true);

            // Completion uses compensationVariables while the listeners get variables; when an
            // audit number is known, both are the same map.
            taskHelper.completeTaskWithOutContinue(taskEntity, getUserId(), compensationVariables, true);

            taskEntity.removeTransientVariable(VariableConstants.SYNCTASKCOMPLATE);

            executeAfterHandleTaskListeners(taskEntity, variables);

        }

        return new ResultInfo(Boolean.TRUE);
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // 由具体的任务处理命令子类具体实现
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // 由具体的任务处理命令子类具体实现
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // 由具体的任务处理命令子类具体实现
    }

    protected Map<String, Object> getHandleTaskParameters(TaskInfo info) {
        // Returns the shared variables map, enriched in place, when an audit number is known;
        // otherwise it builds a fresh map around the node's default approve decision. The flow
        // element is cast to AuditTask.
        Long processDefinitionId = info.getProcessDefinitionId();
        Long processInstanceId = info.getProcessInstanceId();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask element = (AuditTask) bpmnModel.getFlowElement(info.getTaskDefinitionKey());
        // A batch operation overrides the decision only when the node enables batch approval or
        // rejection; a batch reject also sets the reject type and the target node.
        if (variables != null && variables.get(VariableConstants.BATCHOPTYPE) != null) {
            String batchOpType = (String) variables.get(VariableConstants.BATCHOPTYPE);
            if ("approve".equals(batchOpType) && null != element.getBatchApprove() && element.getBatchApprove().isBatchApprove()) {
                variables.put(VariableConstants.AUDITNUMBER, element.getBatchApprove().getBatchApproveDec());
            }
            if ("reject".equals(batchOpType) && null != element.getBatchReject() && element.getBatchReject().isBatchReject()) {
                variables.put(VariableConstants.AUDITNUMBER, element.getBatchReject().getBatchRejectDec());
                variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
                variables.put(VariableConstants.NEXTNODEID, element.getBatchReject().getBatchRejectNode());
            }
            variables.put(VariableConstants.AUDITTYPE, batchOpType);
        }
        String activityId = element.getId();
        List<DecisionOption> decisionOptions = element.getDecisionOptions();
        if (variables != null && variables.get(VariableConstants.AUDITNUMBER) != null) {
            Object decisionNumber = variables.get(VariableConstants.AUDITNUMBER);
            DecisionOption decision = null;
            for (DecisionOption decisionOption : decisionOptions) {
                // Case-insensitive comparison; the first matching option wins.
                if (decisionNumber != null && decisionOption.getNumber().equalsIgnoreCase(decisionNumber.toString())) {
                    decision = decisionOption;
                    break;
                }
            }
            if (decision != null) {
                Object decisionName = variables.get(VariableConstants.AUDITNAME);
                String decisionNameMultiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, decision.getId());
                ILocaleString decisionNameMulti = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, decisionNameMultiKey, decision.getName());
                ILocaleString decisionNameLocale = null;
                // The audit name can arrive as a language map, a plain string or absent; when
                // absent, the model's multilingual decision name is used.
                if (decisionName instanceof Map) {
                    decisionNameLocale = LocaleString.fromMap((Map) decisionName);
                    //补齐多语（可能操作前, 企业信息中新增语言的情况）
                    if (decisionNameLocale != null && decisionNameLocale.size() <= 1) {
                        for (Lang lang : WfUtils.getSupportLangs()) {
                            String lan = lang.toString();
                            if (WfUtils.isEmpty(decisionNameLocale.get(lan))) {
                                decisionNameLocale.setItem(lan, decisionNameMulti.get(lan));
                            }
                        }
                    }
                } else if (decisionName instanceof String) {
                    // The key is built from the audit number instead of the decision id, with the
                    // given string as the fallback value.
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, (String) variables.get(VariableConstants.AUDITNUMBER));
                    decisionNameLocale = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionName.toString());
                } else {
                    decisionNameLocale = decisionNameMulti;
                }
                variables.put(VariableConstants.AUDITNAME, decisionNameLocale);

                // A decision flagged for reject-to-parent-process replaces any dynamic type set by
                // a batch reject.
                if (decision.isRejectToParentProcessScene()) {
                    variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS);
                }
            }
            variables.put(VariableConstants.TASKCOMPENSATION, true);
            variables.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
            return variables;
        } else {
            // Picks the default approve decision, else the first approve decision. For example,
            // [reject A, approve B, default approve C] gives C, and [approve B, approve C] gives
            // B.
            DecisionOption ret = null;
            for (DecisionOption d : decisionOptions) {
                if (!"approve".equals(d.getAuditType())) {
                    continue;
                }
                if (ret == null) {
                    ret = d;
                }
                if (d.isDefaultDecision()) {
                    ret = d;
                    break;
                }
            }

            Map<String, Object> mapParams = new HashMap<>();
            // With no approve decision, the map holds only the compensation flag.
            if (ret != null) {
                mapParams.put("auditNumber", ret.getNumber());
                String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, ret.getId());
                ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, ret.getName());
                mapParams.put("auditName", decisionName);
                mapParams.put("auditType", ret.getAuditType());

                if (null != variables) {
                    Object message = variables.get(VariableConstants.AUDITMESSAGE);
                    ILocaleString value = null;
                    if (message instanceof Map) {
                        value = LocaleString.fromMap((Map) message);
                    } else {
                        value = WfUtils.getMultiLangValue(message != null ? message.toString() : "");
                    }

                    // An empty audit message is replaced by the localized default prompt word for
                    // automatic approval.
                    if (WfUtils.isEmpty(value)) {
                        // 设置自动审批的意见
                        ILocaleString auditMessage = WfUtils.getPromptWordLocaleString("同意", "CompleteTaskCmd_10", "bos-wf-engine");
                        mapParams.put("auditMessage", auditMessage);
                    } else {
                        mapParams.put("auditMessage", value);
                    }
                    mapParams.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
                    if (variables.get(VariableConstants.SAVEDLOGMARK) != null) {
                        mapParams.put(VariableConstants.SAVEDLOGMARK, variables.get(VariableConstants.SAVEDLOGMARK));
                    }
                }
            }
            mapParams.put(VariableConstants.TASKCOMPENSATION, true);
            return mapParams;
        }
    }

    private Long getUserId() {
        // An empty userId falls back to the request's user id, parsed from its string form.
        return WfUtils.isEmpty(userId) ? Long.valueOf(RequestContext.get().getUserId()) : this.userId;
    }

    protected void triggerTaskComplateEvent(CommandContext commandContext) {
        // Does nothing when the event dispatcher is disabled. The audit message comes from the
        // last task's parameters and may be null.
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        Object auditMsg = null;
        if (compensationVariables != null) {
            auditMsg = compensationVariables.get(VariableConstants.AUDITMESSAGE);
        }
        eventMap.put("auditMessage", auditMsg);
        eventMap.put("taskCompleteEventParams", taskCompleteEventParams);
        new EventTriggerCmd(TaskEventTypeEnum.COMPLATE_TASK_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
    }

    /**
     * 重新触发加签票决（减签）
     *
     * @param commandContext
     */
    protected void revoteCompositeTask(CommandContext commandContext) {
        // Does nothing unless composite handling was chosen and dealCompositeTask recorded at
        // least one task.
        if (!dealWithCompositeTask || WfUtils.isEmptyForCollection(compositeTaskIds)) {
            return;
        }
        new RevoteCompositeTaskIdCmd(compositeTaskIds, compositeTaskEntities).execute(commandContext);
    }

    private void parseEventParams(TaskEntity task, Map<String, Object> variables) {
        // Captures the audit number from the variables as they stand after the handle listeners
        // ran.
        TaskCompleteEventParams taskCompleteEventParam = new TaskCompleteEventParams();
        taskCompleteEventParam.setTaskId(task.getId());
        taskCompleteEventParam.setBusinessKey(task.getBusinessKey());
        taskCompleteEventParam.setEntityNumber(task.getEntityNumber());
        taskCompleteEventParam.setAuditNumber((String) variables.get(VariableConstants.AUDITNUMBER));
        taskCompleteEventParam.setBillNum(task.getBillNo());
        taskCompleteEventParams.add(taskCompleteEventParam);
    }

    protected boolean isNeedDealWithCompositeTask() {
        //是否操作加签相关信息，默认为真然后设置为假
        boolean dealWithCompositeTask = true;
        if (WfUtils.isNotEmptyForMap(variables)) {
            Object dealWithCompositeTaskObj = variables.get("dealWithCompositeTask");
            if (WfUtils.isNotEmptyString(dealWithCompositeTaskObj)) {
                dealWithCompositeTask = Boolean.parseBoolean(dealWithCompositeTaskObj.toString());
            }
        }
        // Writing false means a later read of the same map, such as by nested handling, skips
        // composite work.
        if (dealWithCompositeTask) {
            variables.put("dealWithCompositeTask", false);
        }
        return dealWithCompositeTask;
    }

    /**
     * 处理加签任务。
     *
     * @param commandContext
     * @param taskHelper
     * @param taskEntity
     */
    protected void dealCompositeTask(CommandContext commandContext, TaskHelper taskHelper, TaskEntity taskEntity) {
        if (!this.dealWithCompositeTask) {
            return;
        }
        Long procinstanceId = taskEntity.getProcessInstanceId();
        String auditType = (String) variables.get(VariableConstants.AUDITTYPE);

        // 非驳回时，为加签任务创建补偿任务
        if (!"reject".equalsIgnoreCase(auditType) && !"forceReject".equalsIgnoreCase(auditType)) {
            this.compositeTaskEntities = planBatchCompensationForCompositeTask(commandContext, taskEntity.getId(), procinstanceId, taskHelper);
        }

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        if (this.isRevoteCompositeTask(taskEntity, auditType, identityLinkEntityManager)) {
            this.compositeTaskIds.add(taskEntity.getId());
        }

    }


    private List<TaskEntity> planBatchCompensationForCompositeTask(CommandContext commandContext, Long taskId, Long procinstanceId, TaskHelper taskHelper) {
        Long tmpUser = userId;
        // A null or zero userId falls back to the request user, or to 0 when the request has none.
        if (userId == null || userId == 0) {
            String currentUserId = RequestContext.get().getUserId();
            tmpUser = currentUserId == null ? 0L : Long.parseLong(currentUserId);
        }
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        List<TaskEntity> compositeTaskEntities = taskEntityManager.findCompositeTasksByTaskId(taskId, procinstanceId, tmpUser);
        if (WfUtils.isNotEmptyForCollection(compositeTaskEntities)) {
            for (TaskEntity task : compositeTaskEntities) {
                // Displayed composite tasks are hidden and persisted before their compensation job
                // is planned.
                if (task.isDisplay()) {
                    task.setDisplay(Boolean.FALSE);
                    commandContext.getTaskEntityManager().update(task);
                }
                this.planCompensationTaskJob(taskHelper, task);
            }
        }
        return compositeTaskEntities;
    }

    private boolean isRevoteCompositeTask(TaskEntity task, String auditType, IdentityLinkEntityManager identityLinkEntityManager) {
        boolean dealWithCompositeTask = false;
        // 驳回时直接重新票决
        if ("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType)) {
            return !dealWithCompositeTask;
        }
        // Otherwise a revote is needed when another user in the same process instance holds an
        // identity link tied to this task as its composite task.
        QFilter filter0 = new QFilter("processInstanceId", "=", task.getProcessInstanceId());
        QFilter filter1 = new QFilter("userId", "!=", RequestContext.get().getCurrUserId());
        QFilter filter2 = new QFilter("compositetaskid", "is not null", null);
        QFilter filter3 = new QFilter("compositetaskid", "=", task.getId());
        QFilter[] filters = new QFilter[]{filter0, filter1, filter2, filter3};
        return identityLinkEntityManager.exist(filters);
    }

}
