package kd.bos.workflow.engine.impl.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.exception.WFEngineException;

public class TaskHelper {

    private Log log = LogFactory.getLog(getClass());

    /**
     * Auto-audited completions send no notice to assignors.
     */
    private void sendDealResultMsgToAssignor(boolean autoAudit, CommandContext commandContext, TaskEntity task, Long userId, Map<String, Object> variables) {
        if (autoAudit)
            return;

        try {
            List<Long> sendMsgAssignorIds = getSendMsgAssignorIds(commandContext, task, userId);

            if (!sendMsgAssignorIds.isEmpty()) {
                // With no transfer name, %1$s, %2$s and %3$s receive the task subject, the task
                // assignee and the audit name.
                ILocaleString messageContent = WfUtils.getPromptWordLocaleString("委托任务“%1$s”已被“%2$s”处理，最终结果为“%3$s”。", "TaskHelper_34",
                    "bos-wf-engine");
                buildAndSendMessage(commandContext, task, variables, sendMsgAssignorIds, messageContent, null, MessageTypeEnum.COMPLETEDELEGATE.getNumber());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Collects assignors from delegate settings behind this user's participant links on the task
     * that carry a nonzero delegateid. A null send flag counts as false. Duplicate assignors are
     * kept.
     */
    private List<Long> getSendMsgAssignorIds(CommandContext commandContext, TaskEntity task, Long userId) {
        List<Long> sendMsgAssignorIds = new ArrayList<Long>();

        QFilter filter1 = new QFilter("taskId", "=", task.getId());
        QFilter filter2 = new QFilter("type", "=", "participant");
        QFilter filter3 = new QFilter("userId", "=", userId);
        QFilter filter4 = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = new QFilter[] {filter1, filter2, filter3, filter4};

        List<HistoricIdentityLinkEntity> hiIdentityLinks =
            commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);
        if (hiIdentityLinks == null || hiIdentityLinks.isEmpty()) {
            return sendMsgAssignorIds;
        }

        DelegateSettingEntity delegate;
        for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
            delegate = commandContext.getDelegateSettingEntityManager().findById(hiIdentityLink.getDelegateId());
            if (delegate != null) {
                Boolean isSendMsg = delegate.isSendMsgToAssignor();
                if (isSendMsg != null && isSendMsg) {
                    sendMsgAssignorIds.add(delegate.getAssignorId());
                }
            }
        }

        return sendMsgAssignorIds;
    }

    private void buildAndSendMessage(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
        List<Long> userIds, ILocaleString messageContent, ILocaleString transferName, String tplScene) {
        Object auditName = variables.get("auditName");
        ILocaleString auditNameLocale = new LocaleString();
        if (auditName != null) {
            // An auditName wrapped in braces is read as a JSON map of locale values, and an empty
            // map leaves it blank. Anything else goes through the multi-language lookup.
            if (auditName.toString().startsWith("{") && auditName.toString().endsWith("}")) {
                Map<String, String> map =
                    (Map<String, String>)SerializationUtils.fromJsonString(auditName.toString(), Map.class);
                if (WfUtils.isNotEmptyForMap(map)) {
                    auditNameLocale = LocaleString.fromMap(map);
                }
            } else {
                auditNameLocale = WfMultiLangUtils.getMultiLangValue(auditName.toString());
            }
        }

        MessageContext messageContext = MessageServiceUtil.buildMessageContext(task.getId());
        MessageInfo messageInfo =
            MessageServiceUtil.buildMessageInfo(task.getProcessInstanceId(), task.getTaskDefinitionKey());

        ILocaleString messageContentStr = new LocaleString();
        // A transfer name, when given, becomes the first format argument and shifts the others by
        // one.
        if (WfUtils.isNotEmpty(transferName)) {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, transferName, task.getSubject(),
                task.getTaskAssignee(), auditNameLocale);
        } else {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, task.getSubject(),
                task.getTaskAssignee(), auditNameLocale);
        }
        messageInfo.setMessageContent(messageContentStr);
        // With a template scene, the message is typed and bound to the historic task entity number
        // on both the info and the context.
        if (!WfUtils.isEmpty(tplScene)) {
            messageInfo.setTplScene(tplScene);
            messageInfo.setType("message");
            messageInfo.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
            messageContext.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
        }
        messageInfo.setUserIds(userIds);

        commandContext.getMessageService().sendMessage(messageContext, messageInfo);
    }

    protected void executeTaskComplete(CommandContext commandContext, TaskEntity taskEntity, Long userId,
        Map<String, Object> variables, boolean localScope) {
        // A task pending delegation must be resolved rather than completed.
        if (taskEntity.getDelegationState() != null
            && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
            throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
        }

        // A non-biz task at a YunzhijiaTask element gets no "complete" listeners. The execution is
        // only consulted when the task is not a biz task.
        if (taskEntity.isBizTask() || !(taskEntity.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask)) {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
        }

        // A boundary-entry completion stops after the listeners. There is no participant link, no
        // delegate resume, no deletion and no history update.
        if ("enterBoundary".equals(taskEntity.getExecutionType())) {
            return;
        }

        // The autoAudit marker is removed from the caller's map once seen. Auto-audited
        // completions never update lastUserDealNode.
        if (variables != null && variables.get("from") != null && "autoAudit".equals(variables.get("from"))) {
            variables.remove("from");
        } else {
            if (taskEntity.getSource().equalsIgnoreCase("wf")) {
                // 存储上一个手动处理的节点
                Object lastuserdealNode = taskEntity.getExecution().getVariableLocal("lastUserDealNode");
                // Under strong control the execution type is cleared on both the task and its
                // historic activity instance, and lastUserDealNode keeps its value. A historic
                // activity instance must exist for the task.
                if (WfConfigurationUtil.isSupportStrongControl() && "startStrongControl".equals(lastuserdealNode)) {
                    taskEntity.setExecutionType(null);
                    HistoricActivityInstanceEntity hiActInst =
                        commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskEntity.getId());
                    hiActInst.setExecutionType(null);
                    commandContext.getHistoricActivityInstanceEntityManager().update(hiActInst);
                } else {
                    ExecutionEntity execution = taskEntity.getExecution();
                    // For the YunzhijiaTask category the marker is written on the parent execution
                    // rather than the task's own.
                    if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
                        execution = execution.getParent();
                    }
                    execution.setVariableLocal("lastUserDealNode", taskEntity.getTaskDefinitionKey());
                }
            }
        }

        // 0 is treated like null. The request user is used instead, or 0 when there is none, so
        // userId is never null past this point.
        if (userId == null || userId == 0L) {
            String currentUserId = RequestContext.get().getUserId();
            userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
        }
        if (userId != null && taskEntity.getProcessInstanceId() != null) {
            ExecutionEntity processInstanceEntity =
                commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
            commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "dynparticipant");
        }

        if (variables != null) {
            Object updateQSDone = variables.get("updateQuantitySummaryDone");
            // The value must be a Boolean or the cast throws. It is set before deletion so
            // listeners fired during deleteTaskEntity can read it, and it is removed right after.
            if (updateQSDone != null && (Boolean)updateQSDone) {
                taskEntity.setTransientVariable("updateQuantitySummaryDone", updateQSDone);
            }
        }

        // Delegated tasks are resumed before this task is deleted.
        new ResumeDelegateTasksCmd(taskEntity.getId(), "task complete", userId).execute(commandContext);

        // The "task complete" reason always passes the display filter, so TASK_COMPLETED is
        // dispatched whenever the dispatcher is enabled.
        commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task complete", false, false);
        taskEntity.removeTransientVariable("updateQuantitySummaryDone");
        // Closed last, after the task is gone.
        updateHistoricIdentityLinkEntities(commandContext, taskEntity.getId(), userId);
    }

    /**
     * 更改该用户在任务上的历史待办，写入结束时间并计算处理时长
     */
    public void updateHistoricIdentityLinkEntities(CommandContext commandContext, Long taskId, Long userId) {
        HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        // An empty userId falls back to the request user. With no request user, parseLong throws.
        if (WfUtils.isEmpty(userId)) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        List<HistoricIdentityLinkEntity> historicIdentityLinkEntities =
            manager.findHistoricIdentityLinksByTaskIdUserId(taskId, userId);
        if (null == historicIdentityLinkEntities || 0 == historicIdentityLinkEntities.size()) {
            return;
        }
        Date currentDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
            entity.setEndTime(currentDate);
            // Every matching link gets the same end time. For example, created 10:00:00 and
            // finished 10:05:30 gives 330000 ms.
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }

    public void planExecutionOperationAsync(CommandContext commandContext, TaskEntity taskEntity) {
        ExecutionEntity executionEntity = taskEntity.getExecution();
        // Falls back to loading the execution by id when none is attached. With neither, nothing
        // is scheduled.
        if (executionEntity == null && taskEntity.getExecutionId() != null) {
            executionEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getExecutionId());
        }
        if (executionEntity != null) {
            executionEntity.setCurrentTask(taskEntity);
            // 父待办也要设置
            if (WfUtils.isNotEmpty(taskEntity.getParentTaskId())) {
                if (WfUtils.isNotEmpty(executionEntity.getParentId())) {
                    executionEntity.getParent().setCurrentTask(taskEntity.getParentTaskInstance());
                    executionEntity.getParent().setCurrentTaskId(taskEntity.getParentTaskId());
                }
            }
        }

        if (executionEntity != null) {
            // The trigger job is created and scheduled inside the current command context.
            JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }

    public void planExecutionOperationAsync(CommandContext commandContext, ExecutionEntity executionEntity) {

        JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /**
     * Returns true when a predecessor found without the onlyUserAuditNode filter sent the process
     * back to curNodeId. For a call activity this is its stored sub-process result. For an audit
     * or YunzhijiaTask node, the first comment must be reject or forceReject, and the task's
     * nextNodeId must list curNodeId.
     */
    public boolean isRejectTask(Long processInstanceId, Long currentActInstId, String curNodeId) {

        // 没有当前活动实例时无法判断，返回false
        if (WfUtils.isEmpty(currentActInstId)) {
            return false;
        }
        HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager =
            Context.getCommandContext().getHistoricVariableInstanceEntityManager();

        CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
        List<HistoricActivityInstanceEntity> lastNodes = findLastNodes(processInstanceId, currentActInstId, false);
        for (HistoricActivityInstanceEntity lastNode : lastNodes) {
            // 子流程节点：根据子流程结果变量判断
            if (BpmnModelUtil.instanceofCallActivity(lastNode.getActivityType())) {
                // For example, activityId "sub1" gives the key "sub1_subProcessResult". Only the
                // first returned value is compared.
                String subRetKey = String.format("%s_%s", lastNode.getActivityId(), "subProcessResult");
                List<ValueFields> valueFields = historicVariableInstanceEntityManager
                    .findHistoricVariableInstancesByProcessInstanceId(processInstanceId, new String[] {subRetKey});
                if (WfUtils.isNotEmptyForCollection(valueFields) && "120".equals(valueFields.get(0).getValue())) {
                    return true;
                }
            } else {

                Long taskId = null;
                // A YunzhijiaTask is checked under its parent task id. Other non-call activity
                // types leave taskId empty and are skipped.
                if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                    taskId = lastNode.getParentTaskId();
                }
                else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                    taskId = lastNode.getTaskId();
                }
                if (WfUtils.isNotEmpty(taskId)) {
                    List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                    // Only the first comment returned counts, so the result depends on the order
                    // findCommentsByTaskId returns.
                    if (list != null && list.size() > 0
                        && ("reject".equals(list.get(0).getDecisionType()) || "forceReject".equals(list.get(0).getDecisionType()))) {
                        HistoricVariableInstanceEntity task = historicVariableInstanceEntityManager
                            .findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
                        if (task != null && task.getValue() != null) {
                            String value = (String)task.getValue();
                            // nextNodeId "A,B" with curNodeId "b" matches, because the comparison
                            // ignores case. Entries are not trimmed, so " B" does not match "B".
                            String[] split = value.split("\\,");
                            for (String nid : split) {
                                if (curNodeId.equalsIgnoreCase(nid)) {
                                    return true;
                                }
                            }

                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * 找到当前节点的最近的一个有效待办类节点列表
     */
    public List<HistoricActivityInstanceEntity> findLastNodes(Long processInstanceId, Long currentActInstId,
        boolean onlyUserAuditNode) {
        List<HistoricActivityInstanceEntity> lastNodes = new ArrayList<>();
        preLoop(lastNodes, processInstanceId, currentActInstId, onlyUserAuditNode);
        return lastNodes;
    }

    /**
     * Walks the history backwards from currentActInstId. It takes the source activity of each
     * sequence flow that targets that instance, then either recurses past it or collects it.
     * Skipped and jumped activities, auto tasks, notify tasks, and auto-audited audit tasks whose
     * auto decision is not reject are always passed over.
     */
    private void preLoop(List<HistoricActivityInstanceEntity> lastNodes, Long processInstanceId, Long currentActInstId,
        boolean onlyUserAuditNode) {
        HistoricActivityInstanceEntityManager hisActivityManager =
            Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> lastSeqFlows =
            hisActivityManager.findByTargetId(processInstanceId, currentActInstId);
        // With no recorded incoming flow, a YunzhijiaTask continues the walk from its source
        // element instance.
        if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
            HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
            if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
                lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
            }
        }
        for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
            if ("SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
                && !"StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
                HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());

                boolean loop = false, autoReject = false;
                if (activity != null) {
                    if ("byAuto".equals(activity.getExecutionType())
                        && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                        AuditTask autoAuditTask = (AuditTask)bpmnModel.getFlowElement(activity.getActivityId());
                        // 自动审批节点：自动决策不是驳回时继续向前查找
                        loop = (autoAuditTask.getAutoAudit() == null) || !"reject".equalsIgnoreCase(BpmnModelUtil
                            .getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()));
                        // Only matters when loop stayed false, which means the auto decision was
                        // reject. The flag then keeps the onlyUserAuditNode filter from passing
                        // over this node for being auto-executed.
                        autoReject = true;
                    } else {
                        loop = "skip".equals(activity.getExecutionType())
                            || BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
                            || BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
                            || "jump".equals(activity.getExecutionType());
                    }
                }

                // With onlyUserAuditNode, non-audit activities are also passed over. So are
                // auto-executed ones, unless they came through the auto-reject branch.
                if (!loop && onlyUserAuditNode && (activity != null)) {
                    loop = (!autoReject && ("byAuto".equals(activity.getExecutionType())))
                        || !BpmnModelUtil.instanceofAuditTask(activity.getActivityType());
                }

                if (loop) {
                    // activity is non-null here, because loop can only become true when activity
                    // was found.
                    preLoop(lastNodes, processInstanceId, activity.getId(), onlyUserAuditNode);
                } else {
                    lastNodes.add(activity);
                }
            } else {
                // The first entry that is not a sequence flow ends this level; entries after it
                // are not examined.
                break;
            }
        }
    }

    public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {
        HistoricActivityInstanceEntity lastNode = getRejectHiActInstEntity(processInstanceId, currentActInstId);
        if (lastNode != null) {
            return lastNode.getActivityId();
        }

        return null;
    }

    public HistoricActivityInstanceEntity getRejectHiActInstEntity(Long processInstanceId, Long currentActInstId) {
        // Uses the user-audit-only walk. Returns the first collected node whose first comment is
        // reject or forceReject, or null.
        List<HistoricActivityInstanceEntity> lastNodes = findLastNodes(processInstanceId, currentActInstId, true);
        for (HistoricActivityInstanceEntity lastNode : lastNodes) {

            Long taskId = null;
            if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                taskId = lastNode.getParentTaskId();
            }
            else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                taskId = lastNode.getTaskId();
            }
            if (WfUtils.isNotEmpty(taskId)) {
                CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
                List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                if (CollectionUtil.isNotEmpty(list) && list.get(0) != null && ("reject".equals(list.get(0).getDecisionType())
                    || "forceReject".equals(list.get(0).getDecisionType()))) {
                    return lastNode;
                }
            }
        }

        return null;
    }

    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        // The event fires only when the task exists, while deletion by id runs either way.
        if (taskEntity != null) {
            dispatchEventListener(taskEntity, deleteReason);
        }
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade);
    }

    public void deleteTaskEntity(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean cancel) {
        dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, deleteReason, cascade, cancel);
    }

    public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade, sub);
    }

    /**
     * 分发监听事件
     */
    private void dispatchEventListener(TaskEntity taskEntity, String deleteReason) {
        // Apart from "task complete", a task that is not displayed fires no event at all.
        if (!"task complete".equals(deleteReason) && !taskEntity.isDisplay()) {
            log.debug(String.format("qs_dispatchEventListener_taskEntity[%s], deleteReason[%s]", taskEntity.getId(), deleteReason));
            return;
        }

        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            log.debug("qs_dispatchEventListener_enabled");
            if (WfUtils.isNotEmpty(deleteReason)) {
                // Both completion reasons map to TASK_COMPLETED, both skip reasons map to
                // TASK_SKIP, and any other reason maps to TASK_DELETED.
                if ("task complete".equals(deleteReason) || "yunzhijiaTask completed".equals(deleteReason)) {
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COMPLETED, taskEntity));
                    log.debug("qs_dispatchEventListener_enabled_finish");
                } else if ("task skip".equals(deleteReason) || "first_usertask_skip".equals(deleteReason)) {
                    // The reason is exposed to listeners only for the duration of the dispatch.
                    taskEntity.setTransientVariable("deleteReason", deleteReason);
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_SKIP, taskEntity));
                    taskEntity.removeTransientVariable("deleteReason");
                } else {
                    taskEntity.setTransientVariable("deleteReason", deleteReason);
                    eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
                    taskEntity.removeTransientVariable("deleteReason");
                }
            } else {
                // An empty reason still fires TASK_DELETED, but without the reason variable.
                eventDispatcher.dispatchEvent(
                    ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
            }
        }
    }

}
