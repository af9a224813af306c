package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class WeixinqyServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(WeixinqyServiceHandler.class);

    /**
     * Returned by getServiceType and used as the enablement key and error argument in dealMessage;
     * isReplaceAppModel looks the channel up by the same literal.
     */
    public final static String TYPE = "weixinqy";

    /**
     * Passed unchanged to DingdingCommonUtil.getOpenIds so that only this channel's account
     * mappings come back.
     */
    public final static int WEIXINQYTYPEID = 3;

    private static final String TODO = "todo";

    private static final String COMMON = "common";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The base class runs first, so its work is already done when the open-id checks below
        // throw.
        super.createToDo(ctx, info);
        boolean isReplaceApp = isReplaceAppModel();
        List<Long> userIds = info.getUserIds();
        // One MessageUser per mapped account; users with no mapping are simply absent, hence the
        // emptiness test below.
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);

        if (wxUsers.isEmpty()) {
            logger.debug("WeixinqyServiceHandler-- weixinqyuserid is blank");
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                    "weixinqyuserid is blank:" + userIds);
        }

        boolean allOpenIdEmpty = true;
        for (MessageUser messageUser : wxUsers) {
            String openId = isReplaceApp ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            if(WfUtils.isNotEmpty(openId)) {
                allOpenIdEmpty = false;
                break;
            }
        }
        if(allOpenIdEmpty) {
            logger.debug("WeixinqyServiceHandler-- openId is blank");
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                    "openId is blank:" + userIds);
        }

        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {
            String lang = Lang.get().toString();
            if(userIds != null && !userIds.isEmpty()) {
                lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
            }
            List<Long> currentUserIds = toDoInfo.getUserIds();
            List<MessageUser> currentUsers = wxUsers.stream().filter(item ->
                            currentUserIds.contains(item.getUserId()))
                    .collect(Collectors.toList());
            for (int i = 0; i < currentUsers.size(); i++) {
                String openId = isReplaceApp ? currentUsers.get(i).getEncryOpenId() : currentUsers.get(i).getOpenId();
                // Recipients whose chosen id is blank are skipped without error.
                if (StringUtils.isNotBlank(openId)) {
                    WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
                    // The task id is the message id, so dealToDo and deleteToDo address the same
                    // message by passing a task id too.
                    weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
                    weixinqyMessageInfo.setToAlluser(false);
                    weixinqyMessageInfo.setUserIds(openId);
                    weixinqyMessageInfo.setContent(toDoInfo.getContent());
                    weixinqyMessageInfo.setMsgType(TODO);
                    weixinqyMessageInfo.setLinkMsg(true);
                    weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
                    Map<String, Object> params = new HashMap<>();
                    // "uid" carries the platform user id alongside the channel open id.
                    params.put("uid", currentUsers.get(i).getUserId());
                    weixinqyMessageInfo.setParams(params);

                    // The title is wrapped for the chosen language and set only when the result is
                    // non-empty.
                    String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                    if (!WfUtils.isEmpty(title)) {
                        weixinqyMessageInfo.setTitle(title);
                    }

                    Map<String, Object> res = MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
                    if (!(boolean) res.get("result")) {
                        throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                                "take WeixinqyHandler has exception " + res.get("description"));
                    }
                }
            }
            logger.debug("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
        }
    }

    /**
     * Reads the "weixinqy" channel's mobileappconfig JSON and its "isreplaceapp" flag.
     * getBooleanValue yields false when the key is absent. Any exception is logged and also yields
     * false, so errors fall back to plain open ids.
     */
    private boolean isReplaceAppModel() {
        boolean isReplaceApp = false;
        try {
            MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("weixinqy");
            String mobileappconfig = weixinCacheInfo.getMobileappconfig();
            if (WfUtils.isNotEmpty(mobileappconfig)) {
                JSONObject config = JSONObject.parseObject(mobileappconfig);
                isReplaceApp = config.getBooleanValue("isreplaceapp");
            }
        } catch (Exception e) {
            logger.error(String.format("WeixinqyServiceHandler-error:%s", WfUtils.getExceptionStacktrace(e)));
        }
        return isReplaceApp;
    }

    /**
     * Unlike the check in createToDo, this one chooses the id by each user's own isCipher flag; it
     * returns true for an empty list or when no user has an id.
     */
    private boolean checkOpenIdEmpty(List<MessageUser> messageUsers) {
        boolean isEmpty = true;
        for (MessageUser messageUser : messageUsers) {
            String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
            if(WfUtils.isNotEmpty(openId)) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    @Override
    public List<MessageUser> getMessageUser(MessageInfo messageInfo) {
        boolean isReplaceApp = isReplaceAppModel();
        messageInfo.addParam("useCipher", isReplaceApp);
        List<MessageUser> messageUser = super.getMessageUser(messageInfo);
        messageUser.stream().forEach(item -> {
            if (isReplaceApp) {
                item.setCipher(true);
            }
        });
        return messageUser;
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        // Every exception in this block, including the ones thrown here, is rewrapped as
        // weixinqyMsgError with the stack trace as text, so the sendMsgWithoutContentError code
        // below never reaches the caller.
        try {
            super.sendMessage(ctx, message);
            logger.debug("WeixinqyServiceHandler send message");
            List<MessageUser> messageUsers = getMessageUser(message);
            if(messageUsers.isEmpty()) {
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), "message userIds has no openIds all");
            }
            // After getMessageUser the isCipher flags reflect replace mode, so this check matches
            // the id that buildWeixinqyMessageInfo will use.
            if(checkOpenIdEmpty(messageUsers)) {
                logger.debug("WeixinqyServiceHandler-- openId is blank");
                throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), "message userIds has no openIds all");
            }

            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.debug("WeixinqyServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            // Hands the rebuilt messages and resolved users to the base class's
            // sendServiceMessage.
            sendServiceMessage(messages, messageUsers, false);
        } catch (Exception e) {
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String corpId = msgChannelInfo.getCorpid();
        String appSecret = msgChannelInfo.getAppsecret();
        String agentId = msgChannelInfo.getAgentid();

        if (WfUtils.isEmpty(corpId) || WfUtils.isEmpty(appSecret) || WfUtils.isEmpty(agentId)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo, messageUsers.get(0));
        return MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
    }

    /**
     * The id comes from isCipher, not from the config flag, and a null message id becomes 0.
     */
    private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message, MessageUser messageUser) {
        String openId = messageUser.isCipher() ? messageUser.getEncryOpenId() : messageUser.getOpenId();
        WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
        messageInfo.setMsgId(message.getId() == null ? 0 : message.getId());
        messageInfo.setToAlluser(false);
        messageInfo.setUserIds(openId);
        messageInfo.setContent(message.getContent());
        messageInfo.setMsgType(COMMON);
        // Without a mobile content URL the message is sent as plain text, with no title or uid
        // params.
        if (StringUtils.isBlank(message.getMobContentUrl())) {
            messageInfo.setLinkMsg(false);
        } else {
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
            Map<String, Object> params = new HashMap<>();
            params.put("uid", messageUser.getUserId());
            messageInfo.setParams(params);
        }

        return messageInfo;
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        List<Long> userIds = info.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers.isEmpty()) {
            logger.debug("weixinqyuserid is blank:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                    "weixinqyuserid is blank:" + userIds);
        }

        boolean isReplaceApp = isReplaceAppModel();
        for (int i = 0; i < wxUsers.size(); i++) {
            String openId = isReplaceApp ? wxUsers.get(i).getEncryOpenId() : wxUsers.get(i).getOpenId();
            if (StringUtils.isNotBlank(openId)) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(ctx.getTaskId());
                messageInfo.setMsgType(TODO);
                messageInfo.setUserIds(openId);
                Map<String, Object> params = new HashMap<>();
                params.put("uid", wxUsers.get(i).getUserId());
                messageInfo.setParams(params);

                Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                if (!(boolean) res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                            "take WeixinqyHandler has exception " + res.get("description"));
                }
            }
        }
        logger.debug("update todo state is success, msgId is " + ctx.getTaskId());
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        List<Long> userIds = info.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        if (wxUsers.isEmpty()) {
            logger.debug("weixinqyuserid is blank:" + userIds);
            throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                    "weixinqyuserid is blank:" + userIds);
        }

        boolean isReplaceApp = isReplaceAppModel();
        for (int i = 0; i < wxUsers.size(); i++) {
            String openId = isReplaceApp ? wxUsers.get(i).getEncryOpenId() : wxUsers.get(i).getOpenId();
            if (StringUtils.isNotBlank(openId)) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(ctx.getTaskId());
                messageInfo.setMsgType(TODO);
                messageInfo.setUserIds(openId);
                Map<String, Object> params = new HashMap<>();
                params.put("uid", wxUsers.get(i).getUserId());
                messageInfo.setParams(params);
                // Example: with state DELETEANDCREATE and a user-task-only category, a false
                // result is ignored and the loop continues; any other state or category throws.
                Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                // A failed delete is tolerated only when the todo is recreated for a plain user task
                if (!(boolean) res.get("result")
                        && (!ToDoInfo.State.DELETEANDCREATE.equals(info.getState())
                        || !BpmnModelUtil.instanceofUserTaskOnly(getTaskCategory(info)))) {
                    logger.debug("ToDoInfo is :" + info.toString() + getTaskCategory(info));
                    throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
                            "delete WeixinHnadler has exception " + res.get("description"));
                }
            }
        }
        logger.debug("delete todo is success, msgId is " + ctx.getTaskId());
    }

    @Override
    public void dealMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        super.dealMessage(ctx, message);
        List<Long> userIds = message.getUserIds();
        List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
        boolean isReplaceApp = isReplaceAppModel();

        // Users are visited in getOpenIds order, each with COMMON type and the message id.
        wxUsers.forEach(wxUser -> {
            String openId = isReplaceApp ? wxUser.getEncryOpenId() : wxUser.getOpenId();
            if (StringUtils.isNotBlank(openId)) {
                WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
                messageInfo.setMsgId(message.getId());
                messageInfo.setUserIds(openId);
                messageInfo.setMsgType(COMMON);
                Map<String, Object> params = new HashMap<>();
                params.put("uid", wxUser.getUserId());
                messageInfo.setParams(params);
                Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
                // The exception escapes the forEach lambda, so later users are not processed.
                if (!(boolean) res.get("result")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), TYPE, res.get("description"));
                }
            }
        });
    }

    @Override
    public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
        return true;
    }

    /**
     * Needs an active command context for the task lookup; it returns null when no task has info's
     * task id.
     */
    private String getTaskCategory(ToDoInfo info) {
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
        if (task != null) {
            return task.getCategory();
        }
        return null;
    }
}
