package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * A message channel: creates, handles and deletes the to-dos of tasks and sends messages. The
 * engine makes one per configured channel and hands it its configuration. What a channel does
 * not support is left as it is here: nothing done, nothing resent, synchronised or checked.
 */
public abstract class AbstractMessageServiceHandler {

    /**
     * Null until setConfig is called, so a handler must not read it from its constructor.
     */
    protected MessageServiceConfig config;

    public void setConfig(MessageServiceConfig config) {
        this.config = config;
    }

    public abstract void createToDo(MessageContext ctx, ToDoInfo info);

    public abstract void dealToDo(MessageContext ctx, ToDoInfo info);

    public abstract void deleteToDo(MessageContext ctx, ToDoInfo info);

    public abstract void sendMessage(MessageContext ctx, MessageInfo message);

    /** Checks that the channel's to-do is in the state the engine expects. */
    public void checkTodo(MessageContext ctx, ToDoInfo info) {
    }

    /** Sends a message again that failed before. */
    public void dealMessage(MessageContext ctx, MessageInfo message) {
        // By default a resend is another sendMessage call with the same context and message.
        sendMessage(ctx, message);
    }

    /**
     * The process instance hooks do nothing by default; a channel overrides only the ones it
     * needs.
     */
    public void startProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    public void deleteProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    /** Whether this channel resends the failed message. */
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        // False unless a channel overrides it; overriding dealMessage alone does not change this
        // answer.
        return false;
    }

    /** Whether this channel's to-dos are synchronised by the schedule. */
    public boolean canSynch() {
        return false;
    }

    /** Whether this channel's to-dos are checked by the schedule. */
    public boolean canCheck() {
        return false;
    }
}
