/*
 * Stores workflow messages in the message center and raises follow-up subscriptions after each
 * save. When the noSaveMessage param is present, sendMessage records a result text under
 * sendResult and stops. Otherwise it runs the base handling, strips bizEntityObject, userFilter
 * and successSendUser from the params, saves through MessageCenterService, and then triggers the
 * create-message event and the no-code-flow popup subscription. Failures in the trigger and in the
 * popup subscription are only logged. Other failures are rethrown after any removed userFilter and
 * successSendUser entries are put back.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.impl.ServiceFactory;

public class MCenterServiceHandler extends AbstractServiceHandler {

    private static final Log logger = LogFactory.getLog(MCenterServiceHandler.class);

    public static final String TYPE = "mcenter";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void updateTodoContent(ToDoInfo todoInfo) {
        super.updateTodoContent(todoInfo);
    }

    /**
     * Message-center URLs are left unchanged, and no domain is applied for this channel.
     */
    @Override
    public void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
        // nothing to do
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {


        Map<String, Object> params = messageInfo.getParams();
        // Only the key's presence is checked, not its value. Any non-null entry skips the save,
        // and the skip happens before the base handling runs.
        if(null != params.get("noSaveMessage")){
            String result = String.format("[%s]-[%s] not save InnerMsg", messageInfo.getTitle(), messageInfo.getContent());
            messageInfo.putParam("sendResult", result);
            logger.debug(result);
            return;
        }

        // These are declared outside the try so that the catch block can put the removed entries
        // back into params. The caller then sees the params restored after a failure.
        Object userFilter = null;
        Object successSendUser = null;
        try {
            super.sendMessage(ctx, messageInfo);

            if(null != params.get("bizEntityObject")) {
                params.remove("bizEntityObject");
            }

            logger.debug("MCenterServiceHandler-start save msg db");
            // Removing these before saveMessage keeps them out of the saved message. remove
            // returns the old value, which is kept for the restore path.
            userFilter = params.remove("userFilter");
            successSendUser = params.remove("successSendUser");
            IMessageCenterService service = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
            service.saveMessage(messageInfo);

            //加入订阅事件处理
            this.createMessageEvent(messageInfo);

            // 订阅注册NoCodeFlow事件
            this.noCodeFlowPopup(messageInfo);

            logger.debug(String.format("MCenterServiceHandler-[%s]trigger event success", messageInfo.getId()));

        } catch (Exception e) {
            if(null != userFilter) {
                params.put("userFilter", userFilter);
            }
            if(null != successSendUser) {
                params.put("successSendUser", successSendUser);
            }

            logger.error(String.format("MCenterServiceHandler has error: %s", WfUtils.getExceptionStacktrace(e)));
            // The full stack trace is used as the exception message, and the error code is built
            // from this handler's type.
            throw new WFMessageServiceException(e, WFErrorCode.sendMsgErrorCode(TYPE), WfUtils.getExceptionStacktrace(e));
        }

    }

    /**
     * Serializes the title, entity number, tag, id and user ids to JSON. The create-message
     * subscription is triggered only when message events are enabled in configuration and the JSON
     * is non-empty. An exception from the trigger is logged and ignored, but a serialization error
     * propagates to sendMessage's catch.
     */
    private void createMessageEvent(MessageInfo messageInfo) throws Exception {
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("messageTitle", messageInfo.getMessageTitle());
        paramMap.put("entityNumber", messageInfo.getEntityNumber());
        paramMap.put("tag",messageInfo.getTag());
        paramMap.put("id", messageInfo.getId());
        paramMap.put("userIds", messageInfo.getUserIds());
        String paramJson = SerializationUtils.toJsonString(paramMap);
        if (WfConfigurationUtil.isEnableMsgBecEvent() && WfUtils.isNotEmpty(paramJson)) {
            try {
                EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.CREATE_MSG_EVT.getCode(),paramJson);
            }catch(Exception e){
                // 消息订阅失败不阻塞流程流转
                logger.error("event of create message occurred exception:"+e.getMessage());
            }
        }
    }
    /**
     * Runs only with a no-code license and only for messages whose source equals NoCodeFlow,
     * ignoring case. It subscribes to the success result for this message id, with the entity
     * number fixed to wf_nocodeflow_popup. Any exception, including one from the license check, is
     * logged and dropped.
     */
    private void noCodeFlowPopup(MessageInfo messageInfo) {
        try {
            if (NoCodeFlowUtil.hasNoCodeLicense() && "NoCodeFlow".equalsIgnoreCase(messageInfo.getSource())) {
                Map<String, Object> paramMap = new HashMap<>(6);
                paramMap.put("messageTitle", messageInfo.getMessageTitle());
                paramMap.put("entityNumber", "wf_nocodeflow_popup");
                paramMap.put("tag",messageInfo.getTag());
                paramMap.put("id", messageInfo.getId());
                paramMap.put("userIds", messageInfo.getUserIds());
                MessageEventListenerUtils.subscribeMsgResult("*", "wf_nocodeflow_popup", MessageEventType.SUBSCRIBESUCCESSMSG, messageInfo.getId(), paramMap);
            }
        } catch (Exception e) {
            // nocodeflow弹窗通知订阅失败不做处理
            logger.error("nocodeflow popup occurred exception:" + e.getMessage());
        }
    }

    /**
     * Adds nothing to the base handling of a message being dealt with.
     */
    @Override
    public void dealMessage(MessageContext ctx, MessageInfo messageInfo) {
        super.dealMessage(ctx, messageInfo);
    }
}
