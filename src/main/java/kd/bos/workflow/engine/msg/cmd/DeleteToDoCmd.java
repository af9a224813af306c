package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * DeleteToDoCmd is a message command,
 * which will remove the todo of a task for the given users.
 */
public class DeleteToDoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(DeleteToDoCmd.class);

    private Long taskId;
    private List<Long> userIds;
    private boolean async = true;
    /**
     * Not acted on here: it is only copied onto the model, and this command creates no check job
     * itself.
     */
    private boolean check = false;


    /**
     * Constructer of DeleteToDoCmd
     *
     * @param taskId  the task whose todo is removed
     * @param userIds the users whose todo is removed
     * @param async   是否异步发送
     */
    public DeleteToDoCmd(Long taskId, List<Long> userIds, boolean async, boolean check) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.async = async;
        this.check = check;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Rejects a null task id and a null or empty user list before anything is built.
        argumentsCheck();
        final MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskId);
        model.setUserIds(userIds);
        model.setState(ToDoInfo.State.DELETE);
        model.setCheck(check);
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

        // Defaults for when neither a runtime nor a historic task exists. Sending stays allowed
        // and the empty process type is not a no-code flow, so the delete still goes out.
        Long processInstanceId = 0l;
        String taskDefinitionKey = "";
        boolean isAllowSendTodo = true;
        String processType = "";
        if (task != null) {
            // The channels to notify are derived from how the task ended.
            model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
            model.setBillNo(task.getBillNo());
            processInstanceId = task.getProcessInstanceId();
            taskDefinitionKey = task.getTaskDefinitionKey();
            isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(task);
            processType = task.getProcessType();
        } else {
            // No runtime task exists with this id, so the historic task with the same id is read
            // instead.
            HistoricTaskInstanceEntity hisTask =
                    Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if (hisTask != null) {
                model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
                model.setBillNo(hisTask.getBillNo());
                processInstanceId = hisTask.getProcessInstanceId();
                taskDefinitionKey = hisTask.getTaskDefinitionKey();
                isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(hisTask);
                processType = hisTask.getProcessType();
            } else {
                // Neither record exists, so the notify type falls back to what getNotifyTypeByNode
                // returns for "task".
                model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
            }
        }

        if(!isAllowSendTodo || ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)){
            return null;
        }

        // The asynchronous side gets the model with the full notify type and the DELETE state.
        if (async) {
            MessageScheduleHelper.sendToDoAsync(ctx, model);

        } else {

            if (WfUtils.isNotEmpty(model.getNotifyType())) {
                String[] todoChannels = model.getNotifyType().split(",");
                // chas starts with every listed channel and loses each one deleted inline.
                List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
                for (String channel : todoChannels) {
                    try {
                        MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
                        AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
                        if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
                            chas.remove(channel);
                            messageServiceHandler.deleteToDo(ctx, model);
                            logger.debug(String.format("invoke synchronization successfully, taskId: %s, channel: %s",
                                    model.getTaskId(), channel));
                            // A log entry marked DEALSUCCESS is written after every inline delete
                            // that returns without an exception.
                            ServiceFactory.getService(IWorkflowCoreService.class).getService(MessageLogService.class).insertTaskJob(ctx, model, channel, "DEALSUCCESS");
                        }
                    } catch (Exception e) {
                        // On failure the whole model, with its full notify type, is queued
                        // asynchronously and the error message is logged; the loop continues with
                        // the next channel.
                        MessageScheduleHelper.sendToDoAsync(ctx, model);
                        logger.error(e.getMessage());
                    }
                }
                // Example: with notify type "a,b" where only a can run synchronously, a is deleted
                // inline and the model is queued with its notify type narrowed to "b".
                if (chas != null && chas.size() > 0) {
                    String channelArray = MessageScheduleHelper.getChannelInfo(chas);
                    if (channelArray.length() > 0) {
                        model.setNotifyType(channelArray);
                        MessageScheduleHelper.sendToDoAsync(ctx, model);
                    }
                }
            }
        }

        // Reached only when the method did not return early; the listener adds nothing beyond the
        // base close behaviour.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });

        return null;
    }

    private void argumentsCheck() {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null");
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new WFIllegalArgumentException("userIds is null or empty");
        }
    }

}
