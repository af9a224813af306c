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
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 删除待办任务消息命令<br>
 * 将待办置为已处理，并按渠道同步或异步删除已发送的待办消息。
 */
public class CoordinateRecordToDoCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(CoordinateRecordToDoCmd.class);

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 用户ID列表
     */
    private List<Long>  userIds;
    
    /**
     * Overwritten by the only constructor; true sends every channel through
     * MessageScheduleHelper.sendToDoAsync.
     */
    private boolean async = true;
    
    private boolean check;

    /**
     * @param taskId 任务ID
     * @param userIds 待办人ID列表
     */
    public CoordinateRecordToDoCmd(Long taskId, List<Long>  userIds,boolean async, boolean check) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.async = async;
        this.check = check;
    }

    @Override
    public Void execute(CommandContext commandContext) { 
        // Runs before any lookup, so a null taskId or a null or empty userIds fails with
        // WFIllegalArgumentException before a context is built.
        argumentsCheck();

        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        ToDoInfo model = new ToDoInfo();  
        model.setTaskId(taskId);
        model.setUserIds(userIds);
        model.setState(ToDoInfo.State.DEAL);
        model.setCheck(check);
        // The bill number is set only when a running or historic task is found; with neither, only
        // the default task node channel is used.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if(task != null){
            model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
            model.setBillNo(task.getBillNo());
        }else{
            HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if(hisTask != null){
                model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
                model.setBillNo(hisTask.getBillNo());
            }else{
                model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
            }
        }
        
        if(async){
            MessageScheduleHelper.sendToDoAsync(ctx, model);
        }else{
            // In sync mode an empty notify type means no channel is handled at all.
            if(WfUtils.isNotEmpty(model.getNotifyType())){
            	// Channels are comma-separated, for example a,b; chas starts with all of them and
            	// keeps those not handled synchronously.
            	String[] todoChannels =  model.getNotifyType().split(",");
            	List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
				for(String channel:todoChannels){
					try{
						MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
                        AbstractMessageServiceHandler  messageServiceHandler = impl.getService(channel);
						// A channel is handled in place only when it is non-empty and canSynch
						// accepts it with its handler; it is removed from chas before deleteToDo
						// runs.
						if(WfUtils.isNotEmpty(channel) && MessageScheduleHelper.canSynch(channel, messageServiceHandler)){
							chas.remove(channel);
							messageServiceHandler.deleteToDo(ctx, model);
							logger.debug(String.format("invoke synchronization successfully," +
									" taskId: %s, channel: %s", model.getTaskId(),
									channel));
						}
					}catch(Exception e){
						MessageScheduleHelper.sendToDoAsync(ctx, model);
						logger.error(e.getMessage());
					}
				}
				// 未能同步处理的渠道改为异步发送
				if(chas!=null && chas.size()>0){
					// The remaining channels, joined by getChannelInfo, replace the notify type,
					// so the async job covers only them; with a,b and a handled synchronously,
					// only b is queued.
					String channelArray = MessageScheduleHelper.getChannelInfo(chas);
					if(channelArray.length() > 0){
						model.setNotifyType(channelArray);
						MessageScheduleHelper.sendToDoAsync(ctx, model);
					}
				}
            }
        }
        // The listener only calls super.closed, registering the default close behaviour under the
        // name deleteToDoCmd-execute.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute"){
            @Override
            public void closed(CommandContext commandContext){
                super.closed(commandContext);
            }
            
        });

        return null;
    }

    /**
     * 参数检查
     */
    private void argumentsCheck() {
        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is null");
        }
        if (userIds == null || userIds.isEmpty()) {
            throw new WFIllegalArgumentException("userIds is null or empty");
        }
    }
}
