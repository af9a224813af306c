/*
 * Sends workflow to-dos and messages as HTML email through EmailHandler.sendEmail. A to-do is
 * split by YunzhijiaToDoUtil.rebuildToDoInfo, and each part is mailed to the addresses
 * MessageUtils resolves for it. A message is first checked for users with open IDs and for
 * non-blank content, then passed to the inherited sendServiceMessage. postMessage sends one
 * message to the open IDs of the users it is given. Both buildEmailInfo overloads take their
 * tracking parameters from getParams, which reads message fields or task and context fields
 * depending on whether a MessageInfo is given.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 *	消息邮件服务对象
 */
public class EmailServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(EmailServiceHandler.class);

    /**
     * Service type key returned by getServiceType and passed to MessageUtils for content wrapping
     * and address lookup.
     */
    public static final String TYPE = "email";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        super.createToDo(ctx, info);

        try {
            // One to-do may become several, and each is mailed separately. The first failed send
            // leaves the loop, so parts sent before it stay sent and later parts are skipped.
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for (ToDoInfo toDoInfo : toDoInfos){

                //附加ado参数，跳转待办表单的跳转界面
                toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");

                // Passing null as the message makes the overload take the title and content from
                // the to-do, and the tracking parameters from the task and the context.
                EmailInfo emailInfo = this.buildEmailInfo(ctx, toDoInfo, null);

                logger.info(String.format("邮件服务：创建待办消息ctx:%s,todo:%s", ctx==null?"":ctx.toString(), toDoInfo.toString()));
                Map<String, Object> res = EmailHandler.sendEmail(emailInfo);
                // sendEmail reports the outcome in the "result" entry instead of throwing. A false
                // result becomes an exception that carries the returned "description".
                if (!(Boolean)res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.emailSendMsgError(),
                            "take EmailHandler has exception " + res.get("description"));
                }
                logger.info(String.format("[%s]发送邮件待办消息成功", RequestContext.get().getTraceId()));
            }
        } catch (Exception e) {
            // Any failure, including the exception thrown just above, is logged and then wrapped
            // again with the to-do send error code.
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.emailSendTodoError(), e.getMessage());
        }

    }

        /**
         * Only the task id is logged here. No email is sent when an email to-do is dealt with or
         * deleted.
         */
        @Override
        public void dealToDo(MessageContext ctx, ToDoInfo info) {
            logger.info(String.format("nothing to do for[%s] when dealing email todo", info.getTaskId()));
        }

        @Override
        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
            logger.info(String.format("nothing to do for[%s] when deleting email todo", info.getTaskId()));
        }

        /**
         * The user check runs before the message is split, so nothing is rebuilt when no recipient
         * has an open ID. The content is wrapped for email before rebuildMessageInfos reads the
         * message.
         */
        @Override
        public void sendMessage(MessageContext ctx, MessageInfo message) {
            try {
                super.sendMessage(ctx, message);
                MessageUtils.wrapMessageContent(message, TYPE);
                List<MessageUser> messageUsers = getMessageUser(message);
                // An empty list means no recipient resolved to an open ID, and the send is refused
                // with an exception.
                if (messageUsers.isEmpty()) {
                    logger.info(String.format("content: %s, userIds not have openIds, and stop send message",
                            message.getContent()));
                    throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
                            "message userIds has no openIds all");
                }

                List<MessageInfo> messages = rebuildMessageInfos(message);
                if (MessageUtils.isBlankMessage(messages)) {
                    logger.info("EmailServiceHandler-- messagecontent is blank");
                    throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
                }
                // The third argument is the negated isSignleEmail flag, so a single-email message
                // passes false.
                sendServiceMessage(messages, messageUsers, !message.isSignleEmail());
            } catch (Exception e) {
                // Every failure in this method, including the checks above, reaches the caller
                // wrapped with the email send error code.
                throw new WFMessageServiceException(e, WFErrorCode.emailSendMsgError(), e.getMessage());
            }
        }

        /**
         * The channel is accepted only when the SMTP host, the port and the mobile app config are
         * all non-empty. If the config JSON sets auth to true, a username and a password are also
         * required. For example, {"auth":"true"} with an empty password returns false, while
         * {"auth":"yes"} skips the credential check.
         */
        @Override
        public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {

            String smtpHost = msgChannelInfo.getSmtphost();
            String smtpPort = msgChannelInfo.getSmtpport();
            String mobileAppConfig = msgChannelInfo.getMobileappconfig();
            if (WfUtils.isEmpty(smtpHost) || WfUtils.isEmpty(smtpPort) || WfUtils.isEmpty(mobileAppConfig)) {
                return false;

            }
            JSONObject configs = JSON.parseObject(mobileAppConfig);
            // A missing auth key gives null, and Boolean.parseBoolean(null) is false, so no
            // credentials are required in that case. The comparison ignores case, so "TRUE" also
            // counts as true.
            String auth = configs.getString("auth");
            if (Boolean.parseBoolean(auth)) {
                String username = msgChannelInfo.getUsername();
                String password = msgChannelInfo.getPassword();
                if (WfUtils.isEmpty(username) || WfUtils.isEmpty(password)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Sends one message to the open IDs of the given users and returns EmailHandler's raw
         * result map, so the caller must read the "result" entry itself.
         */
        @Override
        public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
            EmailInfo emailInfo = buildEmailInfo(messageInfo, messageUsers);

            logger.info(String.format("邮件服务：创建消息,message:%s", messageInfo));
            return EmailHandler.sendEmail(emailInfo);
        }

        /**
         * Receivers are the users' open IDs, with empty ones skipped. The tracking params are
         * built from the message alone, so resourceType is always "message" here.
         */
        private EmailInfo buildEmailInfo(MessageInfo messageInfo, List<MessageUser> messageUsers) {
            List<String> address = new ArrayList<>();
            for (MessageUser messageUser : messageUsers) {
                String openId = messageUser.getOpenId();
                if (WfUtils.isNotEmpty(openId)) {
                    address.add(openId);
                }
            }
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setParams(getParams(null, null, messageInfo));
            emailInfo.setContentMimeType("HTML");
            emailInfo.setReceiver(address);
            emailInfo.setTitle(messageInfo.getTitle());

            emailInfo.setContent(messageInfo.getContent());
            emailInfo.setSignleEmail(messageInfo.isSignleEmail());
            MessageAttachment attachment = messageInfo.getAttachment();
            if (attachment != null) {
                emailInfo.setAttachments(attachment.getAttachments());
                emailInfo.setAttachmentNames(attachment.getAttachmentNames());
            }

            Map<String, Object> param = messageInfo.getParams();
            // emailCR and emailSR are copied only when they pass the non-blank check, and they are
            // then cast to a raw List. The values stored under these keys must therefore be lists
            // of addresses.
            if (param != null && !param.isEmpty()) {
                Object copyRecevers = param.get("emailCR");
                if (StringUtils.isNotBlank(copyRecevers)) {
                    emailInfo.setCopyReceiver((List)copyRecevers);
                }

                Object secretReceivers = param.get("emailSR");
                if (StringUtils.isNotBlank(secretReceivers)) {
                    emailInfo.setSecretReceiver((List)secretReceivers);
                }
            }

            return emailInfo;
        }

        /**
         * Serves both to-dos and messages. Receivers are resolved by MessageUtils from whichever
         * one is given. A non-null to-do wins and supplies only the title and content. A message
         * also supplies the single-email flag, attachments, copy receivers and blind receivers.
         */
        private EmailInfo buildEmailInfo(MessageContext ctx, ToDoInfo todoInfo, MessageInfo messageInfo) {
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setParams(this.getParams(ctx, todoInfo, messageInfo));
            emailInfo.setContentMimeType("HTML");
            List<String> address = MessageUtils.getPhonesEmailAddressByParams(todoInfo, messageInfo, TYPE);
            emailInfo.setReceiver(address);
            if (todoInfo != null) {
                emailInfo.setTitle(todoInfo.getTitle());
                emailInfo.setContent(todoInfo.getContent());
            } else {
                emailInfo.setTitle(messageInfo.getTitle());
                emailInfo.setContent(messageInfo.getContent());
                emailInfo.setSignleEmail(messageInfo.isSignleEmail());
                MessageAttachment attachment = messageInfo.getAttachment();
                if (attachment != null) {
                    emailInfo.setAttachments(attachment.getAttachments());
                    emailInfo.setAttachmentNames(attachment.getAttachmentNames());
                }

                Map<String, Object> param = messageInfo.getParams();
                if (param != null && !param.isEmpty()) {
                    Object copyRecevers = param.get("emailCR");
                    if (StringUtils.isNotBlank(copyRecevers)) {
                        emailInfo.setCopyReceiver((List)copyRecevers);
                    }

                    Object secretReceivers = param.get("emailSR");
                    if (StringUtils.isNotBlank(secretReceivers)) {
                        emailInfo.setSecretReceiver((List)secretReceivers);
                    }
                }
            }

            return emailInfo;
        }

        private Map<String, Object> getParams(MessageContext ctx, ToDoInfo todoInfo, MessageInfo messageInfo) {
            Map<String, Object> params = new HashMap<>();
            params.put("resourceType", messageInfo != null ? "message" : "task");
            params.put("resourceId", messageInfo != null ? messageInfo.getId() : todoInfo.getTaskId());
            params.put("scene", messageInfo != null ? messageInfo.getTplScene() : todoInfo.getTodoType());
            params.put("senderId", messageInfo != null ? messageInfo.getSenderId() : ctx.getStartUserId());
            params.put("channel", messageInfo != null ? messageInfo.getNotifyType() : todoInfo.getNotifyType());
            params.put("businessKey", messageInfo != null ? messageInfo.getBizDataId() : ctx.getBusinessKey());
            params.put("entityNumber", messageInfo != null ? messageInfo.getEntityNumber() : ctx.getEntityNumber());
            return params;
        }
    }
