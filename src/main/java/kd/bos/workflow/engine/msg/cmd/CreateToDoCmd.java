/*
 * Builds a to-do message for a workflow task and passes it to the message channels, either through
 * MessageScheduleHelper.sendToDoAsync right away or synchronously when the command context closes.
 * execute resolves the task, loading it by id when needed, then calls buildModel. buildModel picks
 * the to-do type, works out the recipients, drops those matched by auto-transfer rules, and
 * assembles the title, content, URL and params. Before sending, transient flags on the execution
 * can either run taskReceived execution listeners with the receiver list or suppress the to-do
 * altogether; each flag is removed once it has been read. The userIds field is shared state:
 * buildModel fills it when it is empty, and both the receiver string and the filtering read it.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 创建待办消息
 */
public class CreateToDoCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Id written into the model and used to load the task when no entity is given; every
     * constructor copies the task's id here when this is empty.
     */
    private Long taskId;
    private TaskEntity task;
    //是否异步
    private boolean async = true;
    //待办类型
    private String todoType;
    /**
     * Explicit recipients. When null or empty, buildModel replaces this with the computed list.
     * Auto-transfer filtering removes entries from this list in place, so a list passed in by the
     * caller is changed.
     */
    private List<Long> userIds;
    /**
     * Optional subject that replaces task.getSubject() in the to-do content and in the subject
     * param.
     */
    private LocaleString taskSubject = null;

    /**
     * taskId为空时取task的id
     */
    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async) {
        this.task = task;
        this.taskId = taskId;
        this.async = async;

        if (WfUtils.isEmpty(taskId) && task != null) {
            this.taskId = task.getId();
        }
    }

    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType) {
        this.taskId = taskId;
        this.task = task;
        this.async = async;
        this.todoType = todoType;

        if (WfUtils.isEmpty(taskId) && task != null) {
            this.taskId = task.getId();
        }
    }

    /**
     * A non-empty userIds list becomes the recipient list; an empty or null one lets buildModel
     * compute recipients from the task's identity links.
     */
    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType, List<Long> userIds) {
        this.taskId = taskId;
        this.task = task;
        this.async = async;
        this.todoType = todoType;
        this.userIds = userIds;

        if (WfUtils.isEmpty(taskId) && task != null) {
            this.taskId = task.getId();
        }
    }

    /**
     * taskSubject overrides the task subject in the content and params, and buildContent truncates
     * its values in place.
     */
    public CreateToDoCmd(Long taskId, TaskEntity task, boolean async, String todoType, List<Long> userIds,
        LocaleString taskSubject) {
        this.taskId = taskId;
        this.task = task;
        this.async = async;
        this.todoType = todoType;
        this.userIds = userIds;
        this.taskSubject = taskSubject;

        if (WfUtils.isEmpty(taskId) && task != null) {
            this.taskId = task.getId();
        }

    }

    /**
     * The order of steps matters. The model is built before the execution flags are checked,
     * because the taskReceived branch joins userIds, which buildModel fills when it was empty.
     * Synchronous sending is deferred to the close listener.
     */
    @Override
    public Void execute(CommandContext commandContext) {

        // Fails fast when neither an entity nor an id was supplied, before any lookup.
        argumentsCheck();

        if (task == null) {
            task = commandContext.getTaskEntityManager().findById(taskId);
        }

        // The id lookup returns null for an unknown task, which is reported as task not found.
        if (task == null) {
            throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
        }

        MessageContext ctx = MessageServiceUtil.buildMessageContext(task.getId());

        //构建待办消息模型
        ToDoInfo model = buildModel(commandContext, task, userIds);
        // No recipients left after delegation and auto-transfer filtering means nothing is sent,
        // and the execution flags below are left unread.
        if (WfUtils.isEmptyForCollection(model.getUserIds())) {
            logger.debug(String.format("任务[%s]计算的发送消息的人员为空.[%s]", model.getTaskId(), model.getTitle()));
            return null;
        }

        ExecutionEntity execution = task.getExecution();
        if (execution != null && execution.getTransientVariableLocal(VariableConstants.ALLOWSENDTASKRECEIVEDMSG) != null) {// 允许发送任务到达消息时，执行taskReceived事件
            // Joins the recipients and drops the trailing comma, so [11, 12] gives "11,12". Here
            // userIds is the same list buildModel filled and filtered, and it is non-empty because
            // of the check above.
            StringBuilder sb = new StringBuilder();
            for (Long userid : userIds) {
                sb.append(userid).append(',');
            }
            task.setTransientVariableLocal(VariableConstants.TASKRECEIVERS, sb.toString().substring(0, sb.toString().length() - 1));
            sendMessageForNodeOnlyTaskReceived(execution);
            // Removing the flag after use means the next command on this execution sees it unset
            // unless it is set again.
            execution.removeTransientVariableLocal(VariableConstants.ALLOWSENDTASKRECEIVEDMSG);
        }

        // 检查是否不允许发送待办
        if (execution != null && execution.getTransientVariableLocal(VariableConstants.ISNOTALLOWSENDTODO) != null) {
            logger.debug(String.format("[%s], send TaskReceived mesagge successful, not allow send to do!", task.getName()));
            // The flag is consumed, and the method returns before any async scheduling or close
            // listener is registered.
            execution.removeTransientVariableLocal(VariableConstants.ISNOTALLOWSENDTODO);
            return null;
        }
        boolean isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(task);

        // The async path sends at once; the synchronous path waits for the listener below.
        if (async && isAllowSendTodo) {
            //异步执行
            MessageScheduleHelper.sendToDoAsync(ctx, model);
        }

        commandContext.addCloseListener(
            new DefaultCommandContextCloseListener("todo-handler-" + model.getState().name()) {
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    if (!async && isAllowSendTodo && WfUtils.isNotEmpty(model.getNotifyType())) {
                        //同步执行
                        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
                        // notifyType is a comma-separated channel list, so "a,b" tries a and then
                        // b. A channel is skipped when configuration disables it or no handler is
                        // registered for it.
                        for (String channel : model.getNotifyType().split(",")) {
                            AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                            if (WfConfigurationUtil.isEnabled(channel) && messageServiceHandler != null) {
                                messageServiceHandler.createToDo(ctx, model);
                            }
                        }
                    }
                }
            });
        return null;
    }

    private void argumentsCheck() {
        if (task == null && WfUtils.isEmpty(taskId)) {
            throw new WFIllegalArgumentException("task and taskId cannot both be null");
        }
    }

    protected ToDoInfo buildModel(CommandContext commandContext, TaskEntity task, List<Long> oriUserIds) {
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskId);
        //消息类型
        if (WfUtils.isEmpty(todoType)) {
            String taskSource = task.getSource();
            // Only tasks whose source is "wf" in any case look up their BPMN element for the
            // add-sign flag; task source must be non-null at this point.
            if (taskSource.equalsIgnoreCase("wf")) {
                BpmnModel bp = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                if (bp != null) {
                    FlowElement elem = bp.getFlowElement(task.getTaskDefinitionKey());
                    if (elem != null && elem.isAddSign()) {
                        model.setTodoType(MessageTypeEnum.ADDSIGN.getNumber());
                    }
                }
            }

            if ("dismissed".equalsIgnoreCase(task.getHandleState())) {
                model.setTodoType(MessageTypeEnum.REJECT.getNumber());
            }

            if (100 == task.getPriority()) {
                model.setTodoType(MessageTypeEnum.URGENCY.getNumber());
            }

            if (WfUtils.isEmpty(model.getTodoType())) {
                //默认
                model.setTodoType(MessageTypeEnum.TODO.getNumber());
            }
        } else {
            model.setTodoType(todoType);
        }

        // When called from execute, oriUserIds is the userIds field, so this only computes
        // recipients when the caller gave none.
        if (oriUserIds == null || oriUserIds.isEmpty()) {
            oriUserIds = getUserIds(commandContext, task);
        }

        if (userIds == null || userIds.isEmpty()) {
            // The field now refers to the same list object as oriUserIds, which becomes the
            // model's user list.
            userIds = oriUserIds;
        }

        // 加签/减签、撤回任务转交时不做自动转交过滤
        boolean iscoord =
            MessageTypeEnum.COORDINATE.getNumber().equalsIgnoreCase(todoType) || "withdrawTansferTask".equalsIgnoreCase(todoType);
        // Filtering is skipped only when recipients exist and the type is coordinate or
        // "withdrawTansferTask". Because the filtered list is the same object as oriUserIds,
        // matched users also vanish from the model's recipients.
        if (oriUserIds == null || oriUserIds.isEmpty() || !iscoord) {
            //这里处理自动转交规则
            filterAutoTransferRule(commandContext, task, userIds);
        }

        LocaleString title = (LocaleString) buildTitle();
        if (title != null) {
            model.setTitle(title.getLocaleValue());
            model.setToDoTitle(title);
        }

        LocaleString content = (LocaleString) buildContent(task, taskSubject);
        if (content != null) {
            model.setContent(content.getLocaleValue());
            model.setToDoContent(content);
        }
        String url;

        // Business tasks carry their own mobile URL; other tasks get a web page URL built from the
        // task entity.
        if (TaskUtils.isBizTask(task.getSource())) {
            url = task.getMobileUrl();
        } else {
            url = MessageServiceUtil.buildWebPageUrlForTaskEntity(task);
        }

        model.setUserIds(oriUserIds);

        model.setUrl(url);
        model.setState(ToDoInfo.State.NEW);
        // The channels to notify are derived from the task's end type, and the close listener
        // later splits this value on commas.
        model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
        model.setCheck(true);
        model.setCategory(task.getCategory());
        model.setBillNo(task.getBillNo());
        Map<String, Object> param = new HashMap<>();
        // parsesubject holds only the explicit override serialized as JSON, even when it is null,
        // while subject below falls back to the task subject or to "".
        param.put("parsesubject", SerializationUtils.toJsonString(taskSubject));
        ILocaleString subject = null;
        if (WfUtils.isNotEmpty(taskSubject)) {
            subject = taskSubject;
        } else {
            subject = task.getSubject();
        }

        param.put("subject", subject == null ? "" : SerializationUtils.toJsonString(subject));
        param.put("entityname", SerializationUtils.toJsonString(task.getEntityName()));
        param.put("processType", task != null ? task.getProcessType() : "");
        param.put("isBizTask", task.isBizTask());
        model.setParams(param);
        return model;
    }

    /**
     * 构造待办标题
     */
    private ILocaleString buildTitle() {
        //请处理[发起人]提交的[实体名]
        ILocaleString splicingTitle =
            WfUtils.getPromptWordLocaleString("请处理%1$s提交的%2$s", "CreateToDoCmd_4", "bos-wf-engine");
        // Reads the task field rather than a parameter, filling placeholder 1 with the starter
        // name and placeholder 2 with the entity name, per language.
        ILocaleString startName = task.getStartName();
        ILocaleString entityName = task.getEntityName();
        ILocaleString title =
            WfMultiLangUtils.getMultiLangValue(splicingTitle, startName, entityName);
        return title;
    }

    /**
     * 构造待办内容，主题超长时截断
     */
    private ILocaleString buildContent(TaskEntity task, LocaleString taskSubject) {
        ILocaleString subject;
        if (taskSubject != null) {
            subject = taskSubject;
        } else {
            subject = task.getSubject();
        }
        // Each language value longer than 500 characters is cut to its first 500, so a
        // 620-character subject keeps 500. When taskSubject is used, that field's own object is
        // modified.
        int maxLen = 500;

        for (Map.Entry<String, String> entry : subject.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (WfUtils.isNotEmpty(value) && value.length() > maxLen) {
                subject.setItem(key, value.substring(0, maxLen));
            }
        }

        //请处理:[实体名][主题]
        ILocaleString contentPrefix =
            WfUtils.getPromptWordLocaleString("请处理:", "CreateToDoCmd_3", "bos-wf-engine");
        // Three placeholders with no separators: prefix, entity name and subject are joined
        // directly, per language.
        LocaleString contentFormat = new LocaleString("%s%s%s");
        return WfMultiLangUtils.getMultiLangValue(contentFormat, contentPrefix,
            task.getEntityName(), subject);
    }

    /**
     * 获取待办的接收人
     */
    private List<Long> getUserIds(CommandContext commandContext, TaskEntity task) {

        List<Long> identityLinkUserIds = new ArrayList<Long>();
        /* 处理加签, 减签 */
        if (MessageTypeEnum.COORDINATE.getNumber().equalsIgnoreCase(todoType)) {
            // Coordinate messages return the caller's list unchanged, which may be null or empty,
            // and skip the delegation opt-out filtering.
            return userIds;
        }
        Set<Long> notReceiveMsgUserIds = new HashSet<>();// 委托不接收任务的人
        findTargetUserIds(commandContext, task, identityLinkUserIds, notReceiveMsgUserIds);

        // 移除委托设置为不接收待办的委托人
        if (!identityLinkUserIds.isEmpty() && !notReceiveMsgUserIds.isEmpty()) {
            // removeAll drops every occurrence of an opted-out assignor. For example, links for
            // users 1 and 2 with user 2 opted out give [1].
            identityLinkUserIds.removeAll(notReceiveMsgUserIds);
        }
        return identityLinkUserIds;
    }

    /**
     * 过滤匹配自动转交规则的参与人
     */
    private void filterAutoTransferRule(CommandContext commandContext, TaskEntity task, List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        // Maps user id to whether that user matched an auto-transfer rule; a null or empty result
        // leaves the list untouched.
        Map<Long, Boolean> ret = commandContext.getTaskCenterRuleEntityManager().matchAutoTransferRule(task, userIds);

        if (ret == null || ret.isEmpty()) {
            return;
        }

        //是否存在某些参与者被委托，但是需要被创建待办 <owner, user>
        Map<Long, Long> existsDelegateAndNeedCreateToDo = new HashMap<>();
        // When configured, participant links whose user is a recipient and that have non-zero
        // delegate and owner ids are recorded as owner id to user id.
        if (WfConfigurationUtil.existsDelegateAndNotTransfer()) {
            List<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                if ("participant".equals(identityLinkEntity.getType()) &&
                    userIds.contains(identityLinkEntity.getUserId()) &&
                    identityLinkEntity.getDelegateId() != 0L && identityLinkEntity.getOwnerId() != 0L) {
                    existsDelegateAndNeedCreateToDo.put(identityLinkEntity.getOwnerId(), identityLinkEntity.getUserId());
                }
            }
        }

        Iterator<Long> iter = userIds.iterator();
        while (iter.hasNext()) {
            Long t = iter.next();
            // Only users mapped to true are candidates for removal; false or absent entries stay.
            if (ret.get(t) != null && ret.get(t)) {
                logger.debug(String.format("task[%s] participant[%s] match auto transfer rule", task.getId(), t));

                // 存在委托且需要创建待办的参与人不移除
                boolean delete = true;
                // A matched user is kept only when its id is an owner key in the map built above.
                if (existsDelegateAndNeedCreateToDo.size() > 0 && WfUtils.isNotEmpty(existsDelegateAndNeedCreateToDo.get(t))) {
                    delete = false;
                }

                if (delete) {
                    iter.remove();
                }

            }
        }
    }

    /**
     * The delegation lookup runs before the deleted and composite-task skips, so an assignor can
     * be recorded as opted out even from a deleted or composite link.
     */
    private void findTargetUserIds(CommandContext commandContext, TaskEntity task, List<Long> identityLinkUserIds,
        Set<Long> notReceiveMsgUserIds) {
        // 通过identityLink构造参与人信息
        List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();

        for (IdentityLinkEntity identityLink : identityLinks) {
            Long identityLinkUserId = identityLink.getUserId();
            Long delegateId = identityLink.getDelegateId();
            //查询委托，若该委托被配置不接收消息则记录委托人
            if (!WfUtils.isEmpty(delegateId)) {
                DelegateSettingEntity delegate =
                    commandContext.getDelegateSettingEntityManager().findById(delegateId);
                // Only delegations with status "1" are considered, and a null receive flag counts
                // as receiving.
                if (delegate != null && "1".equals(delegate.getStatus())) {
                    Boolean isReceiveMsg = delegate.isReceiveTodoTask();
                    // 设置过不接收待办
                    if (isReceiveMsg != null && !isReceiveMsg) {
                        notReceiveMsgUserIds.add(delegate.getAssignorId());
                    }
                }
            }
            // identitylink 已被删除
            if (identityLink.isDeleted()) {
                continue;
            }
            // 跳过有组合任务的参与人
            if (!WfUtils.isEmpty(identityLink.getCompositeTaskId())) {
                continue;
            }
            // A user with several live links is added once per link; removeAll in getUserIds still
            // clears every copy of an opted-out user.
            identityLinkUserIds.add(identityLinkUserId);
        }
    }


    /**
     * 发送人员到达消息
     */
    private void sendMessageForNodeOnlyTaskReceived(ExecutionEntity execution) {
        FlowElement flowElement = execution.getCurrentFlowElement();
        // Listeners run for any element that is not a YunzhijiaTask, and for a YunzhijiaTask only
        // when its behavior is sequential multi-instance.
        if (!(flowElement instanceof YunzhijiaTask) || (flowElement instanceof YunzhijiaTask
            && ((YunzhijiaTask)flowElement).getBehavior() instanceof SequentialMultiInstanceBehavior)) { // 其他任务节点，或者非并行会签节点，执行TASK_RECEIVED事件
            dispatchTaskReceivedListener(execution, flowElement);
        }
    }

    private void dispatchTaskReceivedListener(ExecutionEntity execution, FlowElement flowElement) {
        // flag ends true only when an incoming message definition has send event "taskReceived".
        // The assignment inside the condition stops the loop at the first match, and elements
        // without IMessageSupport leave it false.
        boolean flag = false;
        if (flowElement instanceof IMessageSupport) {
            List<MessageSendModel> inMsgs = ((IMessageSupport)flowElement).getInMsg();
            if (inMsgs == null) {
                return;
            }
            for (MessageSendModel msg : inMsgs) {
                if (flag = "taskReceived".equals(msg.getSendevt())) {
                    break;
                }
            }
        }
        if (flag) {
            Object taskReceivers = task.getTransientVariableLocal(VariableConstants.TASKRECEIVERS);
            // TASKRECEIVERS is the comma-joined receiver string set by execute just before this
            // call.
            if (taskReceivers != null) {
                // For the duration of the listeners, the audit type is "Consent" and the current
                // participant is the receiver string. Afterwards the earlier participant value is
                // written back and the audit type is removed.
                task.setTransientVariable(VariableConstants.AUDITTYPE, "Consent");
                Object currentParticipant = task.getTransientVariable(VariableConstants.CURRENTPARTICIPANT);
                task.setTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT, taskReceivers);
                logger.debug(
                    String.format("over, currentParticipant[%s]", task.getVariable(VariableConstants.CURRENTPARTICIPANT)));
                executeTaskReceivedExecutionListeners(execution, (Activity)flowElement);

                task.setTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT, currentParticipant);
                task.removeTransientVariable(VariableConstants.AUDITTYPE);
            }
        }
    }

    /**
     * Runs the activity's execution listeners registered for the "taskReceived" event through the
     * current command context's listener notification helper.
     */
    private void executeTaskReceivedExecutionListeners(ExecutionEntity execution, Activity activity) {
        Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeExecutionListeners(activity, execution, "taskReceived");
    }

}
