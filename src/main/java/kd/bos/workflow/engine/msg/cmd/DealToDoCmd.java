package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * Marks the todo of the given tasks as dealt for a user, via each handler's dealToDo.
 */
public class DealToDoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(DealToDoCmd.class);
    private Long userId;
    /**
     * Chooses the path in execute: true queues every task asynchronously, while false handles only
     * the first task with synchronous channel calls.
     */
    private boolean async = true;
    private boolean check = true;
    // 仅同步发送，失败时不转异步发送
    private boolean onlySync = false;
    /**
     * Filled once by a constructor and pruned by filterUserTasks4MismatchUserId before sending; an
     * empty list is rejected by argumentsCheck.
     */
    private List<TaskInfo> tasks = new ArrayList<>();

    public DealToDoCmd(TaskInfo task, Long userId, boolean async, boolean check, boolean onlySync) {
        this.tasks.add(task);
        this.userId = userId;
        this.async = async;
        this.check = check;
        this.onlySync = onlySync;
    }
    /**
     * Leaves onlySync false, so synchronous failures and non-synchronous channels are sent
     * asynchronously.
     */
    public DealToDoCmd(TaskInfo task, Long userId, boolean async, boolean check) {
        this.tasks.add(task);
        this.userId = userId;
        this.async = async;
        this.check = check;
    }

    /**
     * Batch form; onlySync stays false.
     */
    public DealToDoCmd(List<TaskEntity> tasks, Long userId, boolean async, boolean check) {
        this.tasks.addAll(tasks);
        this.userId = userId;
        this.async = async;
        this.check = check;
    }

    /**
     * Removes from tasks every task in the "UserTask" category (case-insensitive) that has no
     * historic identity link for userId; tasks of other categories always stay. Example: user
     * tasks A and B plus a task C of another category, with a link for this user only on A, leaves
     * A and C. Any exception is logged and swallowed, and if it is thrown before the removal loop
     * the list is left unchanged.
     */
    private void filterUserTasks4MismatchUserId(CommandContext commandContext) {
        try {
            List<TaskInfo> userTasks =
                tasks.stream().filter(task -> "UserTask".equalsIgnoreCase(task.getCategory())).collect(Collectors.toList());
            if (userTasks.isEmpty()) {
                return;
            }

            List<Long> userTaskIds = userTasks.stream().map(task -> task.getId()).collect(Collectors.toList());

            QFilter[] filters = {new QFilter("taskid", "in", userTaskIds)};

            HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                commandContext.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager();
            List<HistoricIdentityLinkEntity> historicIdentityLinkEntities =
                historicIdentityLinkEntityManager.findByQueryFilters(filters);

            // Whatever ids remain after this are user tasks the user is not linked to.
            historicIdentityLinkEntities.stream().forEach(identityLinkEntity -> {
                if (userId.equals(identityLinkEntity.getUserId())) {
                    userTaskIds.remove(identityLinkEntity.getTaskId());
                }
            });

            // Every user task is linked to the user, so nothing needs removing.
            if (userTaskIds.isEmpty()) {
                return;
            }

            Iterator<TaskInfo> iterator = tasks.iterator();

            while (iterator.hasNext()) {
                TaskInfo task = iterator.next();
                if (userTaskIds.contains(task.getId())) {
                    iterator.remove();
                }
            }

        } catch (Exception e) {
            logger.info("filterUserTasks4MismatchUserId has error" + WfUtils.getExceptionStacktrace(e));
        }

    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Runs before the filter, so an empty list or null user fails with an exception rather
        // than returning quietly.
        argumentsCheck();

        filterUserTasks4MismatchUserId(commandContext);
        // The filter may have removed every task; returning here also skips registering the close
        // listener.
        if (WfUtils.isEmptyForCollection(tasks)) {
            logger.debug("tasks collection is empty, stop deal todo.");
            return null;
        }
        if (this.async) {
            List<Long> ids = new ArrayList<>(tasks.size());
            for (TaskInfo task : tasks) {
                ids.add(task.getId());
            }
            logger.debug(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", ids.toString(), this.userId, async));
            //查询历史活动实例，建立任务ID到实例ID的映射
            String fields = String.format("%s, %s", "id", "taskId");
            // One query covers all tasks. The map keys historic activity instance ids by task id,
            // and a later row for the same task overwrites an earlier one. A task with no row gets
            // null as its instance id.
            QFilter[] filters = {new QFilter("taskId", "in", ids)};
            DynamicObjectCollection entities = QueryServiceHelper.query("wf_hiactinst", fields, filters);
            Map<Long, Long> idMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                idMap.put(entity.getLong("taskId"), entity.getLong("id"));
            }
            // Each remaining task gets its own context and deal model, except SSC approver and
            // no-code flow tasks, which are skipped without sending.
            for (TaskInfo task : tasks) {
                boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(task.getCategory());
                if(isSSCApprove){
                    logger.debug(String.format("sscapprove task[%s] should not be deal!",task.getId()));
                    continue;
                }
                if(ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())){
                    continue;
                }
                final MessageContext ctx = MessageServiceUtil.buildMessageContext(task);
                ToDoInfo info = MessageServiceUtil.buildDealToDoModel(commandContext, this.userId, idMap.get(task.getId()), task);
                MessageScheduleHelper.sendDealToDoAsync(ctx, info);
            }

        } else {
            // Only the first task is handled on this path; the rest of the list is not read.
            TaskInfo taskInfo = tasks.get(0);
            logger.debug(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", taskInfo.getId(), this.userId, async));
            final MessageContext ctx = MessageServiceUtil.buildMessageContext(taskInfo);

            ToDoInfo model = MessageServiceUtil.buildDealToDoModel(commandContext, this.userId, null, taskInfo);
            boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(taskInfo.getCategory());
            if(isSSCApprove){
                logger.debug(String.format("sscapprove task[%s] should not be deal!",taskInfo.getId()));
                return null;
            }
            if(ModelType.NoCodeFlow.name().equalsIgnoreCase(taskInfo.getProcessType())){
                return null;
            }

            // With no notify type nothing is sent. Otherwise chas starts with every listed channel
            // and loses each one handled inline, so whatever is left after the loop is queued
            // asynchronously.
            if (WfUtils.isNotEmpty(model.getNotifyType())) {
                String[] todoChannels = model.getNotifyType().split(",");
                logger.debug(String.format("dealtodocmd-taskid:%s-todochanels:%s", model.getTaskId(), Arrays.toString(todoChannels)));
                List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
                for (String channel : todoChannels) {
                    try {
                        channel = channel.trim();
                        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
                        AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                        // Blank entries and channels whose handler cannot run synchronously stay
                        // in chas.
                        if (WfUtils.isNotEmpty(channel) && MessageScheduleHelper.canSynch(channel, messageServiceHandler)) { 
                            chas.remove(channel);
                            model.setState(ToDoInfo.State.DEAL);
                            messageServiceHandler.dealToDo(ctx, model);
                            // The handler may change the model state; the success log entry is
                            // written only if the state is one of these four.
                            if (ToDoInfo.State.NEW.equals(model.getState())
                                || ToDoInfo.State.DEAL.equals(model.getState())
                                || ToDoInfo.State.DELETE.equals(model.getState())
                                || ToDoInfo.State.DELETEANDCREATE.equals(model.getState())) {
                                ServiceFactory.getService(IWorkflowCoreService.class).getService(MessageLogService.class).insertTaskJob(ctx, model, channel, "DEALSUCCESS");
                            }
                            //创建定时任务检查待办是否执行成功
                            if (check && MessageScheduleHelper.canCheckJob(messageServiceHandler)) {
                                commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, model, channel);
                            }
                        }
                    } catch (Exception e) {
                        logger.warn(String.format("dealtodocmd-invoke synchronization errored, taskId: %s, channel: %s",
                                model.getTaskId(), model.getNotifyType()));
                        // Unless onlySync forbids it, the whole model, still carrying the full
                        // notify type, is queued asynchronously; the loop then goes on with the
                        // next channel.
                        if(!onlySync) {
                            model.setState(ToDoInfo.State.DEAL);
                            MessageScheduleHelper.sendDealToDoAsync(ctx, model);
                        }
                    }
                }
                // Example: with notify type "a,b" where only a can run synchronously, a is dealt
                // inline and the model is queued with its notify type narrowed to "b".
                if (!onlySync && chas != null && chas.size() > 0) {
                    String channelArray = MessageScheduleHelper.getChannelInfo(chas);
                    logger.debug(String.format("dealtodocmd-taskid:%s-todochanels:%s-notcansynch", model.getTaskId(), channelArray));
                    if (channelArray.length() > 0) {
                        model.setState(ToDoInfo.State.DEAL);
                        model.setNotifyType(channelArray);
                        MessageScheduleHelper.sendDealToDoAsync(ctx, model);
                    }
                }
            }
        }

        // Registered only when execution reaches this point, not on the early returns; the
        // listener adds nothing beyond the base close behaviour.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("dealToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });

        return null;

    }

    /**
     * Both checks throw WFIllegalArgumentException: tasks must be non-empty and userId non-null.
     */
    private void argumentsCheck() {
        if (this.tasks.isEmpty()) {
            throw new WFIllegalArgumentException("tasks is empty!");
        }
        if (this.userId == null) {
            throw new WFIllegalArgumentException("userId is null");
        }
    }
}
