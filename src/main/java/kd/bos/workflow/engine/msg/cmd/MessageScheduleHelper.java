/*
 * Turns workflow to-do and message requests into asynchronous jobs on the job manager of the
 * current command context, which must be set when any send method is called. The to-do methods
 * split a comma-separated notify type into channels and schedule one job per non-empty channel
 * that WfConfigurationUtil reports as enabled. sendMessageAsync instead filters each message's
 * channels against the message-channel cache, then runs buildMessage to fill in content, title,
 * tag, entity number and the serialized context before scheduling one job per message. canCheckJob
 * decides whether a completed to-do also gets a timed check job.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public final class MessageScheduleHelper {

    private static Log logger = LogFactory.getLog(MessageScheduleHelper.class);

    /**
     * Schedules one to-do job per enabled channel, reusing and mutating the same info object on
     * each pass; for example, with url "x?id=1" and types "sms,dingding" the sms job gets
     * "x?id=1&apptype=sms" and the dingding job gets "x?id=1". Channel names are not trimmed
     * before the enabled check.
     */
    public static void sendToDoAsync(MessageContext ctx, ToDoInfo info) {
        // A null or empty notify type schedules nothing.
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
            return;
        }
        
        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        // The base url is captured once so each channel's rewrite starts from it instead of from
        // the previous channel's rewritten url.
        String url = info.getUrl();
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)) {
                if(!"dingding".equals(type) && !"weixinqy".equals(type) && !"welink".equals(type)) {//非钉钉、企业微信、welink渠道
                    if (WfUtils.isNotEmpty(url)) {//url加上apptype参数
                    	// The suffix is always joined with "&", whether or not the url already
                    	// holds a query string.
                    	StringBuilder newUrl = new StringBuilder(url);
    					newUrl = newUrl.append("&apptype=").append(type);
                        info.setUrl(newUrl.toString());
                    }
                }else {
                	// Resetting to the captured url keeps an apptype added for an earlier channel
                	// out of these three channels' jobs.
                	info.setUrl(url);
                }
                // The SMS url flag is written into params before the job is created, so each to-do
                // job is built with it.
                boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
                info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);
                JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

	/**
	 * Marks the to-do as done and schedules a job per enabled channel. When that channel's handler
	 * supports checking, it also creates a timed job that checks the to-do job. The cast below
	 * requires the command context's message service to be a MessageServiceImpl.
	 */
	public static void sendDealToDoAsync(MessageContext ctx, ToDoInfo info) {
		 if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
	            return;
	        }
	        String[] types = info.getNotifyType().split(",");
	        CommandContext commandContext = Context.getCommandContext();
	        for (String type : types) {
	            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)) {
	            	//设置为已办
	            	info.setState(ToDoInfo.State.DEAL);
	            	JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                    commandContext.getJobManager().scheduleAsyncJob(job);
	            	
	            	//尝试校验任务已完成
	                MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
	                AbstractMessageServiceHandler messageServiceHandler = impl.getService(type);
	                logger.debug(String.format("messageScheduleHelper-taskId: %s, serviceHandler:%s", info.getTaskId(), type));
	                // A null handler or one whose canCheck is false gets no check job.
	                if(canCheckJob(messageServiceHandler)) {
	                    commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, info, type);
	                    logger.debug(String.format("messageScheduleHelper-taskId: %s, serviceHandler:%s-pushcheckjob", info.getTaskId(), type));
	                }
	            }
	        }
		
	}

    /**
     * Like sendToDoAsync, but skips the yunzhijia and yunzhijiaeco channels (case-insensitive). It
     * also leaves the url unchanged and does not set the showurlinwfsms parameter.
     */
    @Deprecated
    public static void sendToDoAsyncExceptYunzhijia(MessageContext ctx, ToDoInfo info) {
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0) {
            return;
        }
        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)
                && !"yunzhijia".equalsIgnoreCase(type) && !"yunzhijiaeco".equalsIgnoreCase(type)) {
                JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

    /**
     * 消息渠道以,分隔，过滤掉未启用的渠道后异步发送消息
     */
    public static void sendMessageAsync(MessageContext ctx, List<MessageInfo> infos) {
        // A null or empty list schedules nothing.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // Each message's notify type is rebuilt from trimmed channels that are either MC
        // (case-insensitive) or present in MsgServiceCache. For example, " mc, unknown ,email"
        // with only email cached becomes "mc,email,", keeping a trailing comma. A message with an
        // empty notify type skips this filtering but is still built and scheduled.
        for (MessageInfo messageInfo : infos) {
            String notifyType = messageInfo.getNotifyType();
            if (WfUtils.isNotEmpty(notifyType)) {
                String[] channels = notifyType.split(",");
                StringBuilder channelBuilders = new StringBuilder();
                for (String channel : channels) {
                    String c = channel.trim();
                    if (MessageChannels.MC.getNumber().equalsIgnoreCase(c)) {
                        channelBuilders.append(c).append(",");
                    } else if (!WfUtils.isEmpty(c) && MsgServiceCache.getMsgChannel(c) != null) {
                        channelBuilders.append(c).append(",");
                    }else{
                        // The log shows the whole notify type, not the single rejected channel.
                        logger.debug(String.format("MessageScheduleHelper-sendMessageAsync-%s is not enable", notifyType));
                    }
                }
                logger.debug(String.format("MessageScheduleHelper-sendMessageAsync-%s and channel is %s", messageInfo.getContent(), channelBuilders.toString()));
                // If every channel is rejected, the notify type becomes "" and the job is still
                // scheduled.
                messageInfo.setNotifyType(channelBuilders.toString());
            }
            // buildMessage mutates and returns the same instance.
            messageInfo = buildMessage(ctx, messageInfo);
            JobEntity job = commandContext.getJobManager().createMessageJob(ctx, messageInfo);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }

    /**
     * Fills a message in place for sending; the async path above and SendMessageCmd's direct send
     * both use it. Each content language value is replaced by MessageServiceUtil.getContent. A
     * missing title is derived per language from the raw content through getTitle, and an existing
     * title has its values passed through getTitle.
     */
    static MessageInfo buildMessage(MessageContext ctx, MessageInfo info) {
        ILocaleString content = info.getMessageContent();
        if (WfUtils.isNotEmpty(content)) {
            ILocaleString title = info.getMessageTitle();
            boolean titleIsEmpty = WfUtils.isEmpty(title);
            ILocaleString tempTitle = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                // The raw value is read before setValue overwrites it, so a derived title comes
                // from the unprocessed content.
                String value = entry.getValue();
                entry.setValue(MessageServiceUtil.getContent(value));
                if (titleIsEmpty) {
                    tempTitle.put(entry.getKey(), MessageServiceUtil.getTitle(value));
                }
            } 
            info.setMessageContent(content);
            if (titleIsEmpty) {
                title = tempTitle;
            } else {
                for (Map.Entry<String, String> entry : title.entrySet()) {
                    entry.setValue(MessageServiceUtil.getTitle(entry.getValue()));
                }
            }
            info.setMessageTitle(title);
        }
        info.setSendTime(new Date(System.currentTimeMillis()));
        // Process-end and admin-alarm messages keep their own business data id; all other scenes
        // point it at the context's task id.
        if (!MessageTypeEnum.PROCEND.getNumber().equals(info.getTplScene())
            && !MessageTypeEnum.ADMINALARM.getNumber().equals(info.getTplScene())) {
            info.setBizDataId(ctx.getTaskId());
        }
        // The process type is read from the historical process instance entity. With no instance
        // id, or no record found, neither flag is set and the message is tagged as workflow.
        Long procInstId = ctx.getProcessInstanceId();
        boolean isBizFlow = false;
        boolean isNoCodeFlow = false;
        if (WfUtils.isNotEmpty(procInstId)) {
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId,
                EntityNumberConstant.getHiProcInstEntityNumber(), "processtype");
            if (proc != null) {
                String procType = proc.getString("processtype");
                // BizFlow is compared case-insensitively and checked first, so it wins the tag
                // over NoCodeFlow.
                if ("BizFlow".equalsIgnoreCase(procType)) {
                    isBizFlow = true;
                }
                if (ModelType.NoCodeFlow.name().equals(procType)) {
                    isNoCodeFlow = true;
                }
            }
        }
        if (isBizFlow) {
            info.setMessageTag(WfUtils.getPromptWordLocaleString("业务流", "MessageScheduleHelper_0",
                "bos-wf-engine"));
        } else if (isNoCodeFlow) {
            // Setting the source here makes the check below choose "wf_task" as the entity number
            // for no-code processes, even if the message arrived with source "wfNode".
            info.setSource(ModelType.NoCodeFlow.name());
            info.setMessageTag(WfUtils.getPromptWordLocaleString(
                // 无代码平台
                "无代码平台", "MessageScheduleHelper_2", "bos-wf-engine"));
            // A sender name that is already set is kept; only a null one gets the default.
            if (info.getMessageSenderName() == null) {
                info.setMessageSenderName(WfUtils.getPromptWordLocaleString(
                    // 流程中心
                    "流程中心", "MessageScheduleHelper_3", "bos-wf-engine"));
            }
            
        } else {
            info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1",
                "bos-wf-engine"));
        }
        if ("NoCodeFlow".equals(info.getSource())) {
            info.setEntityNumber("wf_task");
        } else {
            // Messages from source "wfNode" get an empty entity number; otherwise the context's
            // entity number is used.
            info.setEntityNumber("wfNode".equals(info.getSource()) ? "" : ctx.getEntityNumber());
        }
        info.setPubaccNumber("flowassist");
        // Only the circulation scene also sets the operation.
        if (MessageTypeEnum.CIRCULATION.getNumber().equals(info.getTplScene())) {
            info.setOperation(MessageTypeEnum.CIRCULATION.getNumber());
        }
        Map<String, Object> param = info.getParams();
        // The whole context is serialized to JSON into params, so the job carries it along with
        // the message.
        param.put("messageContext", SerializationUtils.toJsonString(ctx));
        boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
        param.put("showurlinwfsms", showUrlInWFSmsMessgae);
        return info;
    }

    /**
     * Joins trimmed, non-empty entries with commas. The comma is skipped only at the last index,
     * so an empty last entry leaves a trailing comma, as in ["sms","email",""] giving
     * "sms,email,". A null list throws NullPointerException.
     */
    public static String getChannelInfo(List<String> channelList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < channelList.size(); i++) {
            String chan = channelList.get(i);
            if (WfUtils.isNotEmpty(chan)) {
                if (i == channelList.size() - 1) {
                    sb.append(chan.trim());
                } else {
                    sb.append(chan.trim()).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 通道已启用且支持同步时才调用该通道接口推送任务
     */
    public static boolean canSynch(String channel,AbstractMessageServiceHandler serviceHandler) {
        //是否支持同步且是否启用
        boolean canSynch = false;
        // The enabled check runs first; a null handler yields false.
        if(WfConfigurationUtil.isEnabled(channel) && serviceHandler!=null && serviceHandler.canSynch()) {
            canSynch = true;
        }
        return canSynch;
    }

    public static boolean canCheckJob(AbstractMessageServiceHandler serviceHandler) {
        //是否支持校验
    	        boolean canCheckJob = false;
        // A null handler yields false, so callers need no separate null check.
        if(serviceHandler!=null && serviceHandler.canCheck()) {
        	            canCheckJob = true;
        }
        return canCheckJob;
    }
}
