/*
 * Wraps one message and its context as a workflow command. execute checks that both are non-null,
 * then either hands a one-element list to MessageScheduleHelper.sendMessageAsync or builds the
 * message and sends it at once through MessageCenterServiceHelper.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Command that validates its arguments and schedules or sends a single message.
 */
public class SendMessageCmd implements Command<Void>, Serializable{

   
    private static final long serialVersionUID = 1L;
    
    private MessageContext ctx;
    
    private MessageInfo msg;
    
    /**
     * The constructor always overwrites this default.
     */
    private boolean async = true;
    
    
    public SendMessageCmd(MessageContext ctx, MessageInfo msg, boolean async) {
        this.ctx = ctx;
        this.msg = msg;
        this.async = async;
    }



    /**
     * The async path schedules a message job; with async false the message is sent at once.
     */
    @Override
    public Void execute(CommandContext commandContext) {
       // Both null checks throw before anything is built or scheduled.
       argumentsCheck();
       List<MessageInfo> infos = new   ArrayList<MessageInfo>();
       infos.add(this.msg);
       // Both paths run buildMessage; only the async path first filters notify channels against
       // the message-channel cache.
       if(async){
       MessageScheduleHelper.sendMessageAsync(this.ctx, infos);
       }else{
       MessageCenterServiceHelper.sendMessage(MessageScheduleHelper.buildMessage(this.ctx, this.msg));
       }
       return null;
    }
    
    private void argumentsCheck(){
        if (ctx == null) {
            throw new WFIllegalArgumentException("ctx is null");
        }
        if (msg == null) {
            throw new WFIllegalArgumentException("msg is null");
        }
    }
    

}
