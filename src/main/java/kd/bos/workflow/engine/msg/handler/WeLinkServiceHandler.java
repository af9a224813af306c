package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.welink.WeLinkCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkHandleUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 微连渠道：消息协同服务实现
 *
 */
public class WeLinkServiceHandler extends AbstractServiceHandler {
    private static Log logger = LogFactory.getLog(WeLinkServiceHandler.class);
    
    /**
     * Returned by getServiceType to identify this handler's channel.
     */
    public final static String TYPE = "welink";// 渠道编码
    public final static int WEIXINQYTYPEID = 4;
    /**
     * Key in a sendTodo response map that holds the failure text; the text is appended after the
     * user id in the error summary.
     */
    private static final String DESCRIPTION = "description";
    /**
     * Suffix for the failure lines written by addTodoLog.
     */
    private static final String LOGDESCRIPTION = " is fail";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    /**
     * Runs the base handler's own processing first. rebuildToDoInfo may split the incoming info
     * into several, and each piece gets fresh success and error lists and its own log and state
     * update. A failure in one piece throws out of the loop, so the pieces after it are not sent.
     */
    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        super.createToDo(ctx, info);
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {
            List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
            List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
            try {
                List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, toDoInfo, WeLinkTodoType.CREATE);
                StringBuilder errorUser = new StringBuilder();
                for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {
                    // For creation the item's applicant id is swapped for the recipient's userId
                    // only for the send, with a null second argument. It is restored right after,
                    // so the stored state and the error summary keep the original applicant id.
                    String uid = weLinkTodoInfo.getApplicantUserId();
                    weLinkTodoInfo.setApplicantUserId(weLinkTodoInfo.getUserId());
                    // The item is added to the error list before sending, so an item whose send
                    // throws still counts as failed when the finally block stores state. It is
                    // removed again on success.
                    errorWeLinkTodo.add(weLinkTodoInfo);
                    Map<String, Object> res =
                            WeLinkHandleUtil.sendTodo(weLinkTodoInfo, (String)null);
                    weLinkTodoInfo.setApplicantUserId(uid);
                    // A code of "0" means success. Any other code appends "uid-description," to
                    // the summary; for example, applicant 1001 with description "no user" adds
                    // "1001-no user,". A response without a code throws here, and the catch below
                    // rewraps the exception.
                    if (res.get("code").equals("0")) {
                        successWeLinkTodo.add(weLinkTodoInfo);
                        errorWeLinkTodo.remove(weLinkTodoInfo);
                    } else {
                        errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                    }
                }

                // The summary is logged only when there was something to send. With an empty list
                // nothing is logged, and both lists stay empty, so the finally block skips the
                // state update.
                if (weLinkTodoList.size() != 0) {
                    addTodoLog(errorUser.toString(), toDoInfo.getUserIds(), toDoInfo.getTaskId(),
                            WeLinkTodoType.CREATE);
                }
                // A single failed user fails the whole call. This exception is caught at once by
                // the handler below and rewrapped with the same error code.
                if (errorWeLinkTodo.size() != 0) {
                    throw new WFMessageServiceException(new Exception(),
                            WFErrorCode.weLinkCreateTodoError(), "the part of user create welink todo is fail ");
                }
            } catch (Exception e) {
                // Only the exception message is logged. The finally block still runs before the
                // rewrapped exception leaves the method.
                logger.info("create todo is fail and the msg is " + e.getMessage());
                throw new WFMessageServiceException(e, WFErrorCode.weLinkCreateTodoError(),
                        e.getMessage());
            } finally {
                // Runs on success and failure alike and stores the per-item results against the
                // process instance.
                if (successWeLinkTodo.size() != 0 || errorWeLinkTodo.size() != 0) {
                    WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), toDoInfo,
                            successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.CREATE);
                }
            }
        }
    }

    /**
     * Marks to-dos as handled. Unlike creation, it does no splitting and no applicant swap, and it
     * passes each item's task description as the second argument to sendTodo.
     */
    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("deal welink todo begine");
        List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
        try {
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, info, WeLinkTodoType.DEAL);
            StringBuilder errorUser = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {
                String uid = weLinkTodoInfo.getApplicantUserId();
                String configData = weLinkTodoInfo.getTaskDesc();
                errorWeLinkTodo.add(weLinkTodoInfo);
                Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodoInfo, configData);
                if (res.get("code").equals("0")) {
                    successWeLinkTodo.add(weLinkTodoInfo);
                    errorWeLinkTodo.remove(weLinkTodoInfo);
                } else {
                    errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                }
            }

            if (weLinkTodoList.size() != 0) {
                addTodoLog(errorUser.toString(), info.getUserIds(), info.getTaskId(),
                        WeLinkTodoType.DEAL);
            }
            if (errorWeLinkTodo.size() != 0) {
                throw new WFMessageServiceException(new Exception(),
                        WFErrorCode.weLinkDealTodoError(), "the part of user deal welink todo is fail ");
            }
        } catch (Exception e) {
            logger.info("deal todo is fail and the msg is " + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.weLinkDealTodoError(), e.getMessage());
        } finally {
            if (successWeLinkTodo.size() != 0 || errorWeLinkTodo.size() != 0) {
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), info,
                        successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.DEAL);
            }
        }
    }

    /**
     * Removes to-dos using the same send, collect, log and store steps as dealToDo, with DELETE as
     * the type and the delete error code.
     */
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("delete welink todo begine");
        List<WeLinkTodoInfo> successWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
        List<WeLinkTodoInfo> errorWeLinkTodo = new ArrayList<WeLinkTodoInfo>();
        try {
            List<WeLinkTodoInfo> weLinkTodoList = WeLinkCommonUtil.transformTodo(ctx, info, WeLinkTodoType.DELETE);
            StringBuilder errorUser = new StringBuilder();
            for (WeLinkTodoInfo weLinkTodoInfo : weLinkTodoList) {
                String uid = weLinkTodoInfo.getApplicantUserId();
                String configData = weLinkTodoInfo.getTaskDesc();
                errorWeLinkTodo.add(weLinkTodoInfo);
                Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodoInfo, configData);
                if (res.get("code").equals("0")) {
                    successWeLinkTodo.add(weLinkTodoInfo);
                    errorWeLinkTodo.remove(weLinkTodoInfo);
                } else {
                    errorUser.append(uid).append('-').append(res.get(DESCRIPTION)).append(',');
                }
            }

            if (weLinkTodoList.size() != 0) {
                addTodoLog(errorUser.toString(), info.getUserIds(), info.getTaskId(),
                        WeLinkTodoType.DELETE);
            }
            if (errorWeLinkTodo.size() != 0) {
                throw new WFMessageServiceException(new Exception(),
                        WFErrorCode.weLinkDeleteTodoError(),
                        "the part of user delete welink todo is fail ");
            }
        } catch (Exception e) {
            logger.info("delete todo is fail and the msg is " + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.weLinkDeleteTodoError(),
                    e.getMessage());
        } finally {
            if (successWeLinkTodo.size() != 0 || errorWeLinkTodo.size() != 0) {
                WeLinkCommonUtil.updateWelinkTodoState(ctx.getProcessInstanceId(), info,
                        successWeLinkTodo, errorWeLinkTodo, WeLinkTodoType.DELETE);
            }
        }
    }

    /**
     * Sends only after two checks: at least one recipient must resolve to an open id, and the
     * rebuilt message list must not be blank. Every exception, including the ones these checks
     * throw, is caught and rethrown with weLinkSendMsgError and the full stack trace as text.
     * Callers therefore see that code, not sendMsgWithoutContentError.
     */
    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            super.sendMessage(ctx, message);
            List<MessageUser> messageUsers = getMessageUser(message);
            if (messageUsers.isEmpty()) {
                logger.info(String.format("content: %s, userIds not have openIds, and stop send Message",
                        message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(),
                        "message userIds has no openIds all");
            }
            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("WeLinkServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null,
                        WFErrorCode.sendMsgWithoutContentError());
            }
            sendServiceMessage(messages, messageUsers, true);
        } catch (Exception e) {
            throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(),
                    WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * The channel counts as usable only when mobileappconfig holds wlcorpid, wlappid, wlappsecret
     * and wlpubaccid, all non-empty. If any one is empty the method returns false.
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String mobileAppConfig = msgChannelInfo.getMobileappconfig();
        if (WfUtils.isEmpty(mobileAppConfig)) {
            return false;
        }

        // Text that is not valid JSON makes parseObject throw instead of returning false.
        JSONObject configs = JSON.parseObject(mobileAppConfig);
        String corpId = configs.getString("wlcorpid");
        String appId = configs.getString("wlappid");
        String appSecret = configs.getString("wlappsecret");
        String pubaccId = configs.getString("wlpubaccid");
        if (!WfUtils.isEmpty(corpId) && !WfUtils.isEmpty(appId) && !WfUtils.isEmpty(appSecret) && !WfUtils.isEmpty(pubaccId)) {
            return true;
        }
        return false;
    }

    /**
     * Builds one outgoing message for the given recipients and returns the response map of
     * WeLinkHandleUtil.sendMessage unchanged.
     */
    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo,
            List<MessageUser> messageUsers) {
        WeLinkMessageInfo weLinkMessageInfo =
                this.buildWeLinkMessageInfo(messageInfo, messageUsers);
        return WeLinkHandleUtil.sendMessage(weLinkMessageInfo);
    }

    private WeLinkMessageInfo buildWeLinkMessageInfo(MessageInfo message,
            List<MessageUser> messageUsers) {
        List<String> userOpenIds = new ArrayList<String>();
        Long userId = null;
        // Collects one open id per recipient, using the encrypted form when the user is flagged as
        // cipher. After the loop, userId holds the last recipient's id.
        for (MessageUser messageUser : messageUsers) {
            userId = messageUser.getUserId();
            userOpenIds.add(messageUser.isCipher() ? messageUser.getEncryOpenId()
                    : messageUser.getOpenId());
        }
        WeLinkMessageInfo messageInfo = new WeLinkMessageInfo();
        messageInfo.setMsgRange(0);
        messageInfo.setToUserIds(userOpenIds);
        messageInfo.setTitle(message.getTitle());
        messageInfo.setContent(message.getContent());
        // A link is attached only when a mobile content URL exists, and its url type is then
        // always html.
        if (!StringUtils.isEmpty(message.getMobContentUrl())) {
            messageInfo.setUrlType("html");
            messageInfo.setUrl(message.getMobContentUrl());
        }
        // The language defaults to the current request's language. With at least one recipient it
        // becomes the last recipient's default language, so every recipient of a mixed-language
        // list gets that one language.
        String lang = RequestContext.get().getLang().toString();
        if (userId != null) {
            lang = WfMultiLangUtils.getUserDefaultLang(userId);
        }

        ILocaleString messageOwnerName =
                WfUtils.getPromptWordLocaleString("消息中心", "WeLinkServiceHandler_1", "bos-wf-engine");
        // The owner name is set only when the prompt word has non-empty text in the chosen
        // language; otherwise it stays unset.
        if (messageOwnerName != null
                && !WfUtils.isEmpty(messageOwnerName.get(lang))) {
            messageInfo.setOwnerName(messageOwnerName.get(lang));
        }

        // The public account id is always set to an empty string here.
        messageInfo.setPublicAccID("");
        return messageInfo;
    }

    /**
     * Completing and deleting a process instance both clear the to-do state stored for it, which
     * is the same state the to-do methods write in their finally blocks.
     */
    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(proceInstanceId);
    }

    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(proceInstanceId);
    }

    private void addTodoLog(String errorUser, List<Long> userIds, Long taskId,
            WeLinkTodoType todoType) {
        if (todoType == WeLinkTodoType.CREATE) {
            // The double negation reads as "errorUser is blank", so a run with no failures leaves
            // an empty summary and selects the success line.
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s]create welink todo [taskId=%s] is ok", userIds.toString(), taskId));
            } else {
                logger.info("create welink todo of " + errorUser + LOGDESCRIPTION);
            }
        } else if (todoType == WeLinkTodoType.DEAL) {
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] deal welink todo [taskId=%s] is ok", userIds.toString(), taskId));
            } else {
                logger.info("deal todo of " + errorUser + LOGDESCRIPTION);
            }
        } else {
            if (!StringUtils.isNotBlank(errorUser)) {
                logger.info(String.format("users [userIds = %s] delete welink todo [taskId=%s] is ok", userIds.toString(), taskId));
            } else {
                logger.info("deal todo of " + errorUser + LOGDESCRIPTION);
            }
        }
    }
}
