package kd.bos.workflow.engine.msg.cmd;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Message command that deletes the dealt item of a task and creates its todo again.
 */
public class DeleteDealToDoAndCreateToDoCmd implements Command<Void> {
    private Long taskId;
    private boolean async = true;
    private List<Long> userIds;
    private String todoType;

    public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async) {
        this.taskId = taskId;
        this.async = async;
    }


    public DeleteDealToDoAndCreateToDoCmd(Long taskId, boolean async, List<Long> userIds, String todoType) {
        this.taskId = taskId;
        this.async = async;
        this.userIds = userIds;
        this.todoType = todoType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null!");
        }

        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

        // Used only to build the model. The async flag is passed on to it, while this command
        // itself always queues asynchronously.
        CreateToDoCmd createToDosCmd = new CreateToDoCmd(taskId, task, async);

        ToDoInfo model = createToDosCmd.buildModel(commandContext, task, userIds);

        // When no users were given, the field takes the users the model was built with.
        if (userIds == null || userIds.isEmpty()) {
            userIds = model.getUserIds();
        }

        model.setTodoType(WfUtils.isEmpty(todoType) ? MessageTypeEnum.TODO.getNumber() : todoType);
        model.setState(ToDoInfo.State.DELETEANDCREATE);

        final MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        boolean isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(task);
        // Returning here also skips registering the close listener.
        if(!isAllowSendTodo || ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())){
            return null;
        }

        MessageScheduleHelper.sendToDoAsync(ctx, model);
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteDealToDoAndCreateToDoCmd-execute") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
            }
        });
        return null;
    }
}
