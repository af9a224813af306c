/*
 * Sends workflow messages tied to a task. The reminder, circulation and warning entry points each
 * build a localized title prefix and then call buildMessageInfo. That method loads the historic
 * task, resolves form IDs, the activity and captions, and assembles a MessageInfo with URLs,
 * recipients and a notify channel. Every path except sendMessageToAdmins needs a live
 * CommandContext from Context, because the task, the activity and the message service are all
 * looked up through it. Reminders and circulation go through sendLinkMessage, which also builds
 * the content from the starter's name and the given text; warnings set the notify type, business
 * type and template on the built message themselves.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.message.api.MsgTypeEnum;
import kd.bos.workflow.service.WfTraceType;

public final class WFMessageServiceHelper {

	public static final String OPINION = "opinion";
    public static final String USER_NAME = "userName";

    private static Log logger = LogFactory.getLog(WFMessageServiceHelper.class);

    /**
     * 发送消息给管理人员
     *
     * @param ctx 消息上下文
     * @param msg 消息实体
     */
    public static void sendMessageToAdmins(MessageContext ctx, MessageInfo msg) {
        // Unlike the other senders, this passes ctx and msg unchanged to the service from
        // MessageServiceUtil, with no task lookup and no title building.
        MessageServiceUtil.getMessageService().sendMessage(ctx, msg);
    }

    /**
     * 发送处理人催办消息
     *
     * @param taskId         待办ID
     * @param reminderMsg    催办消息
     * @param userIds        接收人ID
     * @param senderUserId 催办人ID
     */
    public static void sendLinkMessageForReminders(Long taskId, ILocaleString reminderMsg, List<Long> userIds, Long senderUserId) {
    	
    	// The urge name looked up for zh_CN is the default text of the prompt word keyed
    	// WFMessageServiceHelper_13 in bos-wf-engine, and the result becomes the title prefix.
    	String urgeName = WfConfigurationUtil.getUrgeName("zh_CN");;
    	ILocaleString prefix = WfUtils.getPromptWordLocaleString(urgeName
        		, "WFMessageServiceHelper_13", "bos-wf-engine");
        // Null form IDs make buildMessageInfo fall back to the task's processing pages, and a null
        // msgId leaves the message's own ID untouched.
        sendLinkMessage(taskId, reminderMsg, userIds, senderUserId, prefix, null, null, MessageTypeEnum.REMINDERS.getNumber(), null);
    }

    /**
     * 发送传阅消息
     *
     * @param taskId          待办ID
     * @param circulationMsg 传阅消息
     * @param userIds         接收人ID
     * @param senderUserId  传阅人ID
     */
    public static void sendLinkMessageForCirculation(Long taskId, ILocaleString circulationMsg, List<Long> userIds, Long senderUserId) {
        // Overload without a message ID; it passes null, so sendLinkMessage never overrides the ID
        // of the built MessageInfo.
        sendLinkMessageForCirculation(taskId, circulationMsg, userIds, senderUserId, null);
    }

    public static void sendLinkMessageForCirculation(Long taskId, ILocaleString circulationMsg, List<Long> userIds, Long senderUserId, Long msgId) {
        CommandContext commandContext = Context.getCommandContext();
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        // The PC and mobile view form IDs are passed explicitly, so circulation links open these
        // view forms rather than the processing pages that buildMessageInfo uses when they are
        // null.
        String formIdForPc = MessageServiceUtil.getViewFormId(task, true);
        String formIdForMob = MessageServiceUtil.getViewFormId(task, false);
        ILocaleString prefix = WfConfigurationUtil.getLocalCirculationName();
        // Each locale's circulation name gets the localized separator appended and is written back
        // under the same key, so the prefix is circulation name plus separator.
        for (Map.Entry<String, String> entry : prefix.entrySet()) {
            String prefixString = entry.getValue() + ResManager.loadKDString("：","WFMessageServiceHelper_14","bos-wf-engine");
            prefix.put(entry.getKey(), prefixString);
        }
        // Passing the circulation number as bizType makes buildMessageInfo set the message type
        // and notify node to circulate.
        sendLinkMessage(taskId, circulationMsg, userIds, senderUserId, prefix, formIdForPc, formIdForMob, MessageTypeEnum.CIRCULATION.getNumber(), msgId);
    }
    
    /**
     * 发送流程预警消息
     * @param notifyType    推送类型（区分手机、邮箱、PC通知）
     * @param type          业务类型
     * @param templateNumber    邮件模板编码
     */
    public static void sendMessageForWarning(Long taskId,ILocaleString content,ILocaleString title,List<Long> userIds,
        	Long senderUserId,String notifyType,String type, String templateNumber, boolean carryUrl){
    	CommandContext commandContext = Context.getCommandContext();
    	MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
    	// The warning prompt is the default prefix; it switches to the alarm prompt only when type
    	// equals MsgTypeEnum.ALARM's number, ignoring case.
    	ILocaleString preTitle = WfUtils.getPromptWordLocaleString("预警："
        		,"WFMessageServiceHelper_3", "bos-wf-engine");
    	if (MsgTypeEnum.ALARM.getNumber().equalsIgnoreCase(type)) {
    		preTitle = WfUtils.getPromptWordLocaleString("报警：", "WFMessageServiceHelper_4",
    				"bos-wf-engine");
		}
    	// A given title is copied per locale without any warning or alarm prefix; only an empty
    	// title is built from the prefix and the task's entity name.
    	ILocaleString titleTotal = new LocaleString();
        if(WfUtils.isNotEmpty(title)){
        	for (Map.Entry<String, String> entry : title.entrySet()) {
        		String key = entry.getKey();
        		titleTotal.put(key, WfUtils.getEmptyStringValue(title, key));
        	}
        }else{
            // A missing task leaves the title empty so buildMessageInfo can return null for job
            // runs.
            HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            for (Map.Entry<String, String> entry : preTitle.entrySet()) {
            	String value = entry.getValue();
        		String key = entry.getKey();
            	if(null != value && null != task){
	        		// For example, prefix 预警： and entity name Expense in one locale give
	        		// 预警：Expense; locales with a null prefix value get no title entry.
	        		titleTotal.put(key, String.format("%s%s"
	        				,WfUtils.getEmptyStringValue(preTitle, key), WfUtils.getEmptyStringValue(task.getEntityName(), key)));
            	}
			}
        }
        // Null form IDs and bizType mean plain PC/mobile captions, and the notify channel chosen
        // inside is overwritten just below.
        MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, titleTotal, null, null, null, carryUrl);
        if(null != info){
            // The caller's notifyType replaces the channel derived in buildMessageInfo, and type
            // is used as both the business type and the message type.
            info.setNotifyType(notifyType);
            info.setBizType(type);
            info.setType(type);
            // The template is set only when non-empty; otherwise whatever MessageInfo holds by
            // default stays.
            if(StringUtil.isNotEmpty(templateNumber)){
            	info.setTemplateNumber(templateNumber);
            }
            commandContext.getMessageService().sendMessage(ctx,info);
        }
    }
    
    public static void sendMessageForWarning(Long taskId,ILocaleString content,ILocaleString title,List<Long> userIds,
    	Long senderUserId,String notifyType,String type, String templateNumber){
    	// Defaults carryUrl to true, so the warning carries the task's content URLs.
    	sendMessageForWarning(taskId, content, title, userIds, senderUserId, 
    			notifyType, type, templateNumber, true);
    }
    
    public static void sendMessageForWarning(Long taskId,ILocaleString content,ILocaleString title,List<Long> userIds,
    												Long senderUserId,String notifyType,String type){
    	// Passes a null template, so no template number is set on the message.
    	sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type, null);
    }

    /**
     * 发送带有链接的站内信
     *
     * @param taskId        待办ID
     * @param message       消息内容
     * @param userIds       接收人ID列表
     * @param senderUserId  发送人ID
     * @param preTitle      标题前缀
     * @param mobileFormId  移动端表单ID
     */
    private static void sendLinkMessage(Long taskId, ILocaleString message, List<Long> userIds, Long senderUserId,
                                        ILocaleString preTitle, String formId, String mobileFormId, String bizType, Long msgId) {
        // Shared by reminders and circulation; taskId must name an existing historic task, because
        // its entity name and starter are read directly.
        CommandContext commandContext = Context.getCommandContext();
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        ILocaleString entityName = task.getEntityName();
        ILocaleString title = new LocaleString();
        // The title is built per locale of preTitle from the prefix plus the entity name. Biz
        // tasks with no entity name fall back to the subject item for that locale. For example,
        // prefix Urge: with an empty entity name and subject Leave on a biz task gives Urge:
        // Leave. Locales with a null prefix or an empty second part are left out.
        for (Map.Entry<String, String> entry : preTitle.entrySet()) {
        	String value = entry.getValue();
    		String key = entry.getKey();
        	if(null != value){
        		String secondPart = WfUtils.getEmptyStringValue(entityName, key);
        		if(task.isBizTask() && WfUtils.isEmpty(secondPart)){
        			secondPart = task.getSubject().getItem(key);
        		}
        		if(WfUtils.isNotEmpty(secondPart)){
        			title.put(key, String.format("%s%s"
        					,WfUtils.getEmptyStringValue(preTitle, key), secondPart));
            	}
        	}
		} 
        
        ILocaleString userName = WfUtils.findUserName(task.getStarterId());
        ILocaleString localeValue = WfUtils.getPromptWordLocaleString("申请人：%1$s <br>意见：%2$s", 
        		"WFMessageServiceHelper_11", "bos-wf-engine");
        // The localized template takes the starter's user name as %1$s and the given message as
        // %2$s, and <br> puts the opinion on a new line after the applicant.
        ILocaleString content = WfMultiLangUtils.getMultiLangValue(localeValue, userName, message);
        MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, title, formId, mobileFormId, bizType, true);
        if (null != info) {
        	// Only a non-empty msgId replaces the message ID, which lets circulation send under an
        	// ID the caller already knows.
        	if(WfUtils.isNotEmpty(msgId)){
        		info.setId(msgId); 
        	}
        	
        	info.setBizType(bizType);
            commandContext.getMessageService().sendMessage(ctx, info);
        }

    }


    /**
     * 构建消息实体
     */
	private static MessageInfo buildMessageInfo(CommandContext commandContext, Long taskId, ILocaleString content, List<Long> userIds, Long senderId,
                                                ILocaleString title, String formId, String mobileFormId,String bizType,boolean carryUrl) {
        // A missing task returns null when the current WfTraceType carries job info, and throws
        // taskNotExist otherwise. Every caller checks for the null.
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (null == task) {
        	if(null != WfTraceType.get() && null != WfTraceType.get().getJobInfo()){
        		return null;
        	}else{
        		throw new WFTaskException(WFErrorCode.taskNotExist());
        	}
        }
        // Form IDs the caller left null fall back to the task's PC and mobile processing pages.
        if(null == formId) formId = task.getProcessingPage();
        if(null == mobileFormId) mobileFormId  = task.getProcessingMobilePage();
        IMessageSupport userTask = (IMessageSupport)ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
        // isUserTask is true only when the element's exact class is UserTask; subclasses give
        // false.
        boolean isUserTask = userTask != null && UserTask.class.equals(userTask.getClass());
        HistoricActivityInstanceEntity activityEntity = null;
        // Top-level tasks (no parent) of the category accepted by instanceofYunzhijiaTask find
        // their activity through findActivityByYzjAuditParentTaskId; all others look it up by task
        // ID.
        if(BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory()) && task.getParentTaskId() == null){
            activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findActivityByYzjAuditParentTaskId(task.getProcessInstanceId(), taskId);
        }
        else{
            activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId);

        }
        // A missing activity puts 0 into the URL as the activity ID.
        Long activityId = activityEntity != null ? activityEntity.getId() : 0L;
        String pCaption = "";
        String mCaption = "";
        // A non-empty bizType, as reminders and circulation pass, gives captions serialized as
        // JSON locale maps; warnings pass null and get plain caption strings.
        if(WfUtils.isNotEmpty(bizType)){
        	pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
        	mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
        }else{
        	pCaption = MessageServiceUtil.getPCCaption(task);
        	mCaption = MessageServiceUtil.getMBCaption(task);
        }
        MessageInfo msg = new MessageInfo();

		// Biz tasks reuse their stored PC and mobile URLs; other tasks get one built URL that is
		// used for both PC and mobile.
		if (carryUrl) {
			// 如果是表单任务，URL使用表单任务上的URL占位符信息，业务不可自定义URL

			if (task.isBizTask()) {
				// 消息内容URL
				msg.setContentUrl(task.getUrl());
				// 移动消息内容URL
				msg.setMobContentUrl(task.getMobileUrl());
			} else {
				// 消息内容URL
				String url = MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(),
						isUserTask, pCaption, mCaption);
				msg.setContentUrl(url);
				// 移动消息内容URL

				msg.setMobContentUrl(url);
			}

		}

        // 标题
        msg.setMessageTitle(title);
        // 消息
        msg.setMessageContent(content);
        // 消息发送目标人员的id
        msg.setUserIds(userIds);
        // 发送人id
        msg.setSenderId(senderId);
        // 设置审批记录Id 用于查询审批记录内容
        msg.setBizDataId(taskId);
        // 用于标识消息渠道只能用于哪个场景的通道
        msg.setTplScene(bizType);
        // The notify node defaults to message; circulation switches both the message type and the
        // node to circulate before the channel is resolved.
        String notifyTypeNumber = "message";
        if(MessageTypeEnum.CIRCULATION.getNumber().equals(bizType)){
            msg.setType("circulate");
            notifyTypeNumber = "circulate";
        }
        String notifyChannel = MessageServiceUtil.getNotifyTypeByNode(notifyTypeNumber);
        msg.setNotifyType(notifyChannel);
        return msg;
    }
	    
}
