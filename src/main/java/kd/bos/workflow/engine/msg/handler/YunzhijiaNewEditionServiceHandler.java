/*
 * Connects workflow engine events to the Yunzhijia channel registered as "yunzhijiaup". It
 * creates, handles and deletes to-dos, resets, deletes and completes process instances, and sends
 * messages or marks them read, passing each step to the Yunzhijia utility classes. Sending runs
 * through sendMessage, which calls the superclass, gathers recipients that have open ids, rebuilds
 * the message list and passes it to sendServiceMessage. Copy ("circulation") scene messages take
 * their own path in rebuilding, posting and marking read. For other messages, sendMessage stores
 * the notify-center flag in the message params, and postMessage reads it back to choose the
 * delivery call.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaPubUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class YunzhijiaNewEditionServiceHandler extends AbstractServiceHandler {

	private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);
	
	/**
     * 服务类型
     */
    public static final String TYPE = "yunzhijiaup";
    
    /**
     * Param key shared by sendMessage, which writes it, and postMessage, which reads it; it is
     * only written for non-circulation messages.
     */
    private static final String ISSENDTONOTIFYCENTER = "isSendToNotifyCenter";

	@Override
	public String getServiceType() {
		return TYPE;
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
 		try {
            // Template setup runs once on the original info, before rebuildNewYzjToDoInfo turns it
            // into a list. Each entry is then created on its own, so an exception stops the
            // entries not yet created.
            YunzhijiaCommonUtil.initNewYzjTemplate(ctx, info);
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildNewYzjToDoInfo(info);
            for(ToDoInfo toDoInfo : toDoInfos){
                YunzhijiaCommonUtil.createNewYzjToDo(ctx, toDoInfo);
                logger.info("create todo content=" + toDoInfo.getContent());
            }
        } catch (Exception e) {
        	logger.info("云之家创建待办失败! " + e.getMessage());
            throw new WFMessageServiceException(e,WFErrorCode.yzjSendTodoError(),e.getMessage());
        }
	}
	
	// 办理待办后给云之家发送“已办”状态
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		logger.info("云之家服务dealToDo ctx: " + ctx +",taskId:"+ info.getTaskId());
		// The task id check sits outside the try, so anything it throws is not rewrapped with the
		// Yunzhijia deal error code.
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		
		try {
			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info,YzjToDoState.DEAL);
		} catch (Exception e) {
			logger.info("更改云之家任务状态为“已办”失败。 " + e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.yzjdealTodoError(),e.getMessage());
		} 
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		logger.info("云之家服务deleteToDo ctx: " + ctx);
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		
		try {
			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info,YzjToDoState.DELETE);
		} catch (Exception e) {
			logger.info("删除云之家待办失败。 " + e.getMessage());
			// Outside an immediate retry, a failed delete is only logged, so the caller carries on
			// as if it worked.
			if (ctx.isImmediatelyRetry()) { // 当前重试过程，直接抛出异常
				throw new WFMessageServiceException(e,WFErrorCode.yzjdeleteTodoError(),e.getMessage());
			}
		}
	}

	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo info) {
		// Performs no check; it only logs.
		logger.info("云之家服务deleteToDo ctx: " + ctx);
	}

	@Override
	public void startProcessInstance(MessageContext ctx, Long processInstanceId) {
		logger.info("云之家服务startProcess procId: " + processInstanceId);
		try {
			// A failure here is only logged, so starting the process is never blocked by Yunzhijia
			// errors.
			YunzhijiaCommonUtil.resetNewYzj(ctx.getBusinessKey());
		} catch (Exception e) {
			logger.info("流程开始，处理云之家统一流程中心失败:[%s]", WfUtils.getExceptionStacktrace(e));
		}
	}

	@Override
	public void deleteProcessInstance(MessageContext ctx, Long processInstanceId) {
		logger.info("云之家服务deleteProcess procId: " + processInstanceId);
		
		try {
			// As with completion below, the error is logged and swallowed rather than rethrown.
			YunzhijiaCommonUtil.deleteProcess(processInstanceId,TYPE,ctx.getBusinessKey());
		} catch (Exception e) {
			logger.info("删除云之家流程失败! " + e.getMessage());
		} 
	}

	@Override
	public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
		logger.info("云之家服务completeProcess procId: " + processInstanceId);
		
		try {
			YunzhijiaCommonUtil.completeProcess(processInstanceId,TYPE,ctx.getBusinessKey());
			logger.info("yzjup completeprocess is ok");
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
		}
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		try{
			super.sendMessage(ctx, message);
			// The circulation branch never sets the notify-center param, because postMessage sends
			// these messages through the copy-send call instead.
			if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())){
				YunzhijiaCommonUtil.embellishTodoUrl(null, message,TYPE);
				List<MessageUser> messageUsers = getMessageUser(message);
				// An empty list means no recipient had an open id, so nothing can be delivered.
				if(messageUsers.isEmpty()){
					logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
					throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), "message userIds has no openIds all");
				}
				List<MessageInfo> messages = rebuildMessageInfos(message);
				if (MessageUtils.isBlankMessage(messages)) {
					logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
					throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
				}
				sendServiceMessage(messages,messageUsers,YunzhijiaPubUtil.isEidSame(messageUsers)); //发送消息卡片
			}else{
				// The flag defaults to false and is parsed only when the raw config text contains
				// the key. For example, {"sendtonotifycenter":true} sets it to true.
				MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(TYPE);
				String config = msgChannelInfo.getConfig();
				boolean isSendToNotifyCenter = false;
				if(StringUtils.isNotBlank(config)  && config.contains("sendtonotifycenter")){
					JSONObject configJson = JSONObject.parseObject(config.trim());
					isSendToNotifyCenter = configJson.getBoolean("sendtonotifycenter");
				}
				// Stored on the message so postMessage can choose between the notify center and
				// the public account send.
				message.addParam(ISSENDTONOTIFYCENTER, isSendToNotifyCenter);
				YunzhijiaCommonUtil.embellishTodoUrl(null, message,TYPE);
				List<MessageUser> messageUsers = getMessageUser(message);
				if(messageUsers.isEmpty()){
					logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
					throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), "message userIds has no openIds all");
				}
				logger.info("userId have filter by system and openId");
				List<MessageInfo> messages = rebuildMessageInfos(message);
				if (MessageUtils.isBlankMessage(messages)) {
					logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
					throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
				}
				sendServiceMessage(messages,messageUsers,YunzhijiaPubUtil.isEidSame(messageUsers));
			}
		}catch(Exception e){
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.yzjsendMsgError(),e.getMessage());

		}
	}
	
	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		// 检查渠道相关的必输，完整性。
		String mobileappconfig = msgChannelInfo.getMobileappconfig();
	
		if (WfUtils.isEmpty(mobileappconfig)) {
            return false;
        }
		JSONArray configs = JSON.parseArray(mobileappconfig);

		for (int i = 0; i < configs.size(); i++) {
			JSONObject pubacc = configs.getJSONObject(i);
			String pubaccId = pubacc.getString("pubaccid");
			String pubaccKey = pubacc.getString("pubacckey");
			String pubaccApiUrl = pubacc.getString("pubaccapiurl");
			String accrEditUrl = pubacc.getString("accrediturl");

			// 默认公共号编码都有，直接取
			if( WfUtils.isEmpty(pubaccId) ||
					WfUtils.isEmpty(pubaccKey) || 
					WfUtils.isEmpty(pubaccApiUrl) || 
					WfUtils.isEmpty(accrEditUrl) )  {
				return false;
            }		
			// The account number is compared ignoring case. Only the "flowassist" account must
			// also carry the six process-center fields.
			if(pubacc.getString("pubaccnumber").equalsIgnoreCase("flowassist")){
				//检查统一流程中心信息
				String appId = pubacc.getString("appid");
				String appKey = pubacc.getString("appkey");
				String approveAppId = pubacc.getString("approveappid");
				String approveAppKey = pubacc.getString("approveappkey");
				String eId = pubacc.getString("eid");
				String domain = pubacc.getString("domainname");
				if( WfUtils.isEmpty(appId) ||
						WfUtils.isEmpty(appKey) || 
						WfUtils.isEmpty(approveAppId) || 
						WfUtils.isEmpty(approveAppKey) ||
						WfUtils.isEmpty(eId) || 
						WfUtils.isEmpty(domain)) {
					return false;
				}   
			}
		}

		return true;
	}
	
	@Override
    public List<MessageInfo> rebuildMessageInfos(MessageInfo message) {
		List<MessageInfo> messages = null;
		if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())){ //抄送渠道消息单独处理
			MessageContext ctxObj = SerializationUtils.fromJsonString(
            	(String) message.getParams().get("messageContext"), MessageContext.class);
			WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
			DynamicObject taskDynobj = null;
	        TaskEntity task = (TaskEntity) service.getTaskService().getTask(ctxObj.getTaskId());
	        if(task == null){
	        	HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl)service.getTaskService().getHistoricTask(ctxObj.getTaskId());
	        	if(hisTask == null){
					logger.info("task is null, please check taskId");
					// Neither a running nor a historic task exists for the id, so there is no task
					// data to build the copy message from.
					throw new WFMessageServiceException(null, WFErrorCode.emptyErrorCode(), "task is null");
	        	}else{
	        		taskDynobj = hisTask.getDynamicObject();
	        	}
	        }else{
	        	taskDynobj = task.getDynamicObject();
	        }
	        messages = YunzhijiaToDoUtil.rebuildNewYzjMessage(message, taskDynobj);
		}else{
			messages = super.rebuildMessageInfos(message);
		}
		return messages;
	}
	
    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo,List<MessageUser> messageUsers) {
        // The first recipient's eid is used for the whole batch. sendMessage rejects an empty
        // recipient list before sending.
        String eId = messageUsers.get(0).getEid();
        List<String> openIds = new ArrayList<>(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            openIds.add(messageUser.getOpenId());
        }
        if(MessageTypeEnum.CIRCULATION.getNumber().equals(messageInfo.getTplScene())){
        	YunzhijiaCommonUtil.copySendYunzhijiaUp(messageInfo,openIds);
        }else{
        	// The stored Boolean is unboxed here. It comes from the param that sendMessage sets
        	// for non-circulation messages.
        	boolean isSendToNotifyCenter = (Boolean)messageInfo.getParams().get(ISSENDTONOTIFYCENTER);
        	if(isSendToNotifyCenter){
        		YunzhijiaCommonUtil.sendMessageToNoticeCenter(eId, openIds, messageInfo, TYPE);
        	}else{
        		YunzhijiaPubUtil.sendMessage(eId, openIds, messageInfo, TYPE);
        	}
        }   
        
        // The result is always a success wrapper. Delivery failures can only surface as exceptions
        // from the send calls above.
        return MessageUtils.wrapResult("success", null);
    }
    
	@Override
	public void dealMessage(MessageContext ctx, MessageInfo message) {
		// When the channel is not enabled, marking as read is skipped silently.
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return ;
		}
		logger.info("云之家服务dealMessage messageId: " + message.getId());
		try {
			// Only the first user id on the message is handled. Its open id is loaded from
			// bos_user, and a blank open id is an error.
			Long userId = message.getUserIds().get(0);
			QFilter[] filters = new QFilter[] { new QFilter("id", "=", userId) };
			DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id, useropenid", filters);
			String openId = userObjects[0].getString("useropenid");
			if (StringUtils.isBlank(openId)) {
				logger.info("标记云之家流程为已完成失败! " + userId);
				throw new WFMessageServiceException(null,WFErrorCode.yzjCheckUserOpenIdError(),userId);
			}
			
			if (MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
				// The copy message id is the message id with the open id appended; for example, id
				// 1001 and open id "abc" give "1001abc".
				Object[] msgIds = new Object[]{message.getId()+openId}; // 抄送消息的id需要连接openId
				YunzhijiaCommonUtil.setCopyMsgRead(msgIds);
			}else{
				YunzhijiaCommonUtil.dealMessage(openId, message, TYPE);
			}
			logger.info("yzjup dealMessage is ok" );
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.dealMessageError(), TYPE,e.getMessage());
		}
	}
	
	@Override
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())){ // 抄送渠道消息，不走这里处理
			return false;
		}
		if (param == null || param.isEmpty() || !(param.get("msgChannelInfo") instanceof MsgChannelInfo)){
			return false;
		}
		
		MsgChannelInfo msgChannelInfo = (MsgChannelInfo) param.get("msgChannelInfo");
		String channelConfig = msgChannelInfo.getConfig();
		
		if (channelConfig == null || channelConfig.contains("sendtonotifycenter") == false){
			return false;
		}
		JSONObject configJson = JSONObject.parseObject(channelConfig.trim());
		return configJson.getBoolean("sendtonotifycenter");
	}
}
