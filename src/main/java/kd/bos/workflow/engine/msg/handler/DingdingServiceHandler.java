/*
 * Forwards workflow to-do and message events to the Dingding channel. createToDo splits each
 * incoming to-do with YunzhijiaToDoUtil and skips any piece that already has recorded Dingding
 * tasks. For each remaining piece it resolves open IDs for the starter and the receivers, builds
 * one DingdingTodoInfo per receiver from the template and instance data, sends it through
 * MessageServiceHelper, and records the outcome with DingdingCommonUtil. dealToDo and deleteToDo
 * read those recorded tasks, send one DEAL or DELETE call per task, and then mark the sent task
 * IDs in a single batch. sendMessage checks receivers and content before sending, and postMessage
 * packs the receivers' open IDs into one comma-separated request.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingMsgOperateType;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.DingdingTodoOperateType;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 钉钉消息服务处理器
 */
public class DingdingServiceHandler extends AbstractServiceHandler {

    /**
     * A static logger shared by every handler instance; all progress and failure lines below are
     * logged at info level.
     */
    private static Log logger = LogFactory.getLog(DingdingServiceHandler.class);
    public static final String TYPE = "dingding";
    /**
     * The channel type passed to getOpenIds whenever this handler looks up open IDs for users.
     */
    public static final int DINGDINGTYPEID = 2;
    /**
     * The prefix of the exception text that dealToDo and deleteToDo raise when a Dingding call
     * returns no success code.
     */
    private static final String EXCEPTIONDESCRIPTION = "take DingdingHandler has exception ";

    @Override
    public String getServiceType() {
        return TYPE;
    }


    @Override
    public void createToDo(final MessageContext ctx, ToDoInfo info) {
        // The parent step runs outside the try block, so an exception from it reaches the caller
        // without being wrapped below.
        super.createToDo(ctx, info);
        try {
            // 按云之家待办规则拆分待办
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for (ToDoInfo toDoInfo : toDoInfos) {
                // 已存在钉钉待办则不再创建
                JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(toDoInfo);
                // Recorded Dingding tasks for this piece mean it was already pushed, so the piece
                // is skipped to avoid creating duplicates.
                if (!dingTaskList.isEmpty()) {
                    continue;
                }
                // 获取发起人的openID
                Long startUserId = ctx.getStartUserId();
                List<Long> startUserIds = new ArrayList<>();
                startUserIds.add(startUserId);
                List<MessageUser> startUserList = DingdingCommonUtil.getOpenIds(startUserIds, DINGDINGTYPEID);
                if (startUserList == null || startUserList.size() == 0) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            ResManager.loadKDString("流程发起人OpenID不能为空。", "DingdingServiceHandler_5", "bos-wf-engine", new Object[0]));
                }
                // Only the first returned entry is used as the originator, since the lookup was
                // given a single user ID.
                String startUserOpenId = startUserList.get(0).getOpenId();

                logger.info("DingdingServiceHandler--create todo info:" + toDoInfo);
                List<Long> userIds = toDoInfo.getUserIds();
                // Receivers are resolved here, but entries without an open ID are dropped later in
                // the receiver loop rather than here.
                List<MessageUser> users = DingdingCommonUtil.getOpenIds(userIds, DINGDINGTYPEID);
                // The language defaults to the current thread's language and is replaced by the
                // first receiver's default language; every receiver then gets text in that one
                // language.
                String lang = Lang.get().toString();
                if (userIds != null && !userIds.isEmpty()) {// 根据第一个userid获取当前用户的语言
                    lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
                }
                // 获取钉钉审批模板
                JSONObject tplMap = DingdingCommonUtil.getDingTpl(ctx.getEntityNumber(),
                        ctx.getEntityName());
                // The same missing template error is raised for every split piece, before any
                // receiver of that piece is handled.
                if (tplMap == null) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            ResManager.loadKDString("应用ID未配置。", "DingdingServiceHandler_4", "bos-wf-engine", new Object[0]));
                }
                for (MessageUser messageUser : users) {
                    String userId = messageUser.getOpenId(); // 获取OPENID
                    // A receiver with a blank open ID is logged and skipped, so the others still
                    // receive the to-do.
                    if (userId == null || StringUtils.isBlank(userId)) {
                        logger.info("createToDo--userId:" + userId + " openId is null");
                        continue;
                    }
                    DingdingTodoInfo dingdingTodoInfo = new DingdingTodoInfo();
                    // 设置任务的标题
                    String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());
                    // Title and content are set only when the wrapped text is non-empty; otherwise
                    // the fields stay unset.
                    if (!WfUtils.isEmpty(title)) {
                        dingdingTodoInfo.setTitle(title);
                    }
                    // 设置任务的描述
                    String content = DingdingCommonUtil.wrapContent(lang, toDoInfo.getContent());
                    if (!WfUtils.isEmpty(content)) {
                        dingdingTodoInfo.setContent(content);
                    }
                    dingdingTodoInfo.setOriginatorUserId(startUserOpenId);
                    dingdingTodoInfo.setUserId(userId);
                    dingdingTodoInfo.setTodoUrl(toDoInfo.getUrl());
                    dingdingTodoInfo.setTodoType(DingdingTodoOperateType.CREATE.getNumber());

                    // 设置钉钉审批模板
                    boolean isHasTpl = tplMap.getBoolean("ishastpl");
                    // With an existing Dingding template, its process code, name and description
                    // are copied from the stored map.
                    if (isHasTpl) {
                        dingdingTodoInfo.setHasDingTpl(isHasTpl);
                        dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplid"));
                        dingdingTodoInfo.setTplName(tplMap.getString("tplname"));
                        dingdingTodoInfo.setTplDescription(tplMap.getString("tpldescription"));
                    } else {
                        // 尚无钉钉审批模板时使用平台默认的模板
                        if (StringUtils.isNotBlank(tplMap.getString("tplcode"))) {
                            dingdingTodoInfo.setTplProcessCode(tplMap.getString("tplcode"));
                        }
                        dingdingTodoInfo.setHasDingTpl(isHasTpl);
                        dingdingTodoInfo.setTplName(ctx.getEntityName());
                        dingdingTodoInfo.setTplDescription(String.format(
                                ResManager.loadKDString("%s审批模板", "DingdingServiceHandler_1", "bos-wf-engine", new Object[0]), ctx.getEntityName()));
                    }

                    // 设置钉钉实例ID
                    String dingProcessInstance = DingdingCommonUtil
                            .getDingProcessInstance(ctx.getProcessInstanceId());
                    // When a Dingding instance is already linked to the workflow instance, the
                    // to-do joins it. Otherwise an instance URL is sent, built from the "my
                    // initiation" page and rewritten for this channel.
                    if (StringUtils.isNotBlank(dingProcessInstance)) {
                        dingdingTodoInfo.setProcessInstanceId(dingProcessInstance);
                    } else {
                        // 如果不存在实例，则取流程实例的url
                        String instanceUrl = MessageServiceUtil.buildWebPageUrlForMyInitiation(ctx.getProcessInstanceId());
                        dingdingTodoInfo
                                .setInstanceUrl(MessageServiceUtil.getReplacedUrl(instanceUrl, DingdingServiceHandler.TYPE));
                    }

                    // One remote call per receiver; its result map drives the saves and the
                    // success check below.
                    Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(dingdingTodoInfo);

                    // 判断钉钉模版是否新增
                    if (!isHasTpl) {
                        DingdingCommonUtil.saveDingTpl(ctx, dingdingTodoInfo, resultMap);
                    }
                    // The to-do record is saved before the success check, so a failed response is
                    // still stored and then raises an exception. That exception stops the
                    // remaining receivers and pieces.
                    DingdingCommonUtil.saveDingTodo(ctx.getProcessInstanceId(), toDoInfo.getTaskId(),
                            messageUser.getUserId(), dingdingTodoInfo, resultMap);
                    // Success means the "code" entry equals the String "0" by equals; a null map,
                    // a missing code or any other value is treated as failure.
                    if (resultMap == null || resultMap.get("code") == null
                            || !resultMap.get("code").equals("0")) {
                        throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                                "createDingTodoError:" + resultMap);
                    }
                }
                logger.info(
                        "DingdingServiceHandler--createToDo success");
            }
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--CreateTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }


    @Override
    public void dealToDo(final MessageContext ctx, final ToDoInfo info) {
        try {
            logger.info("DingdingServiceHandler--deal todo info:" + info);
            // With no recorded Dingding tasks for this to-do there is nothing to complete, so the
            // method returns without error.
            JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(info);
            if (dingTaskList.isEmpty()) {
                logger.info("DingdingServiceHandler--dealToDo--钉钉任务task和实例ID为空 ");
                return;
            }
            // 办理事件，要告知审批服务该任务已完成
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
            for (int i = 0; i < dingTaskList.size(); i++) {
                // Each recorded entry supplies the Dingding task ID and instance ID that the DEAL
                // request needs.
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DEAL.getNumber());
                Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(todoInfo);
                // A failed call throws before updateDingTodo runs, so tasks already dealt with in
                // this call are not marked in the store.
                if (resultMap == null || resultMap.get("code") == null
                        || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            DingdingServiceHandler.EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // 更新已处理的钉钉待办
            DingdingCommonUtil.updateDingTodo(successTaskIds);
            logger.info( "DingdingServiceHandler--dealToDo success");
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--deleteTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    /**
     * Mirrors dealToDo but sends DELETE. It follows the same rules: it returns with nothing to do
     * when no tasks are recorded, throws on the first failed call, and runs the batch update only
     * after every call succeeds.
     */
    @Override
    public void deleteToDo(final MessageContext ctx, final ToDoInfo info) {
        try {
            logger.info("DingdingServiceHandler-- delete todo info:" + info);
            JSONArray dingTaskList = DingdingCommonUtil.getdingTodoInfo(info);
            if (dingTaskList.isEmpty()) {
                logger.info("DingdingServiceHandler--dealToDo--钉钉任务task和实例ID为空 ");
                return;
            }
            // 删除事件，要告知审批服务该任务已删除
            List<String> successTaskIds = new ArrayList<>(dingTaskList.size());
            for (int i = 0; i < dingTaskList.size(); i++) {
                Long dingTaskId = dingTaskList.getJSONObject(i).getLong("taskid");
                String processInstanceId = dingTaskList.getJSONObject(i).getString("processinstanceid");
                DingdingTodoInfo todoInfo = new DingdingTodoInfo();
                todoInfo.setProcessInstanceId(processInstanceId);
                todoInfo.setTaskId(dingTaskId);
                todoInfo.setTodoType(DingdingTodoOperateType.DELETE.getNumber());
                // One remote DELETE call per recorded task, checked with the same "0" code rule as
                // above.
                Map<String, Object> resultMap = MessageServiceHelper.dingdingTodo(todoInfo);
                if (resultMap == null || resultMap.get("code") == null
                        || !resultMap.get("code").equals("0")) {
                    throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                            DingdingServiceHandler.EXCEPTIONDESCRIPTION + resultMap);
                }
                successTaskIds.add(String.valueOf(dingTaskId));
            }
            // 更新已处理的钉钉待办
            DingdingCommonUtil.updateDingTodo(successTaskIds);
            logger.info("DingdingServiceHandler--deleteToDo success");
        } catch (Exception e) {
            logger.info("DingdingServiceHandler--deleteTodoFail:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.dingdingMsgError(), e.getMessage());
        }
    }

    @Override
    public void sendMessage(final MessageContext ctx, final MessageInfo message) {
        try {
            // Unlike createToDo, the parent step runs inside the try block, so its failures are
            // also rewrapped below.
            super.sendMessage(ctx, message);
            List<MessageUser> messageUsers = getMessageUser(message);
            // When no receiver has an open ID, sending is refused with an error instead of
            // silently doing nothing.
            if (messageUsers.isEmpty()) {
                logger.info(String.format("content: %s, userIds not have openIds, and stop send message",
                        message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                        "message userIds has no openIds all");
            }
            // The message is rebuilt into a list first, and the blank content check applies to
            // that rebuilt list.
            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("DingdingServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            // 发送消息
            sendServiceMessage(messages, messageUsers, true);
        } catch (Exception e) {
            // Every failure is rethrown as a channel error with a null cause; the original
            // exception is kept only as stack trace text in the message.
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(),
                    WfUtils.getExceptionStacktrace(e));
        }

    }


    @Override
    public boolean inspectChannelInfo(final MsgChannelInfo msgChannelInfo) {

        String corpId = msgChannelInfo.getCorpid();
        String agentId = msgChannelInfo.getAgentid();
        String appKey = msgChannelInfo.getAppkey();
        String appSecret = msgChannelInfo.getAppsecret();

        if (!WfUtils.isEmpty(corpId) && !WfUtils.isEmpty(agentId) && !WfUtils.isEmpty(appKey)
                && !WfUtils.isEmpty(appSecret)) {
            return true;
        }

        return false;
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        // The packed request is sent unchanged, and the service's result map is returned to the
        // caller without any check.
        DingdingMessageInfo dingdingMessageInfo = buildDingdingMessageInfo(messageInfo, messageUsers);
        return MessageServiceHelper.dingdingMessage(dingdingMessageInfo);
    }



    /**
     * Open IDs are joined with commas and no trailing comma. For example, a, b and c give "a,b,c",
     * one user gives "a", and an empty list gives "".
     */
    private DingdingMessageInfo buildDingdingMessageInfo(final MessageInfo message, final List<MessageUser> messageUsers) {
        StringBuilder dingUserIds = new StringBuilder();
        for (int i = 0; i < messageUsers.size(); i++) {
            MessageUser user = messageUsers.get(i);
            if (i == messageUsers.size() - 1) {
                dingUserIds.append(user.getOpenId());
            } else {
                dingUserIds.append(user.getOpenId()).append(',');
            }
        }
        DingdingMessageInfo messageInfo = new DingdingMessageInfo();
        messageInfo.setContent(message.getContent());
        messageInfo.setUserIds(dingUserIds.toString());
        // 如果url为空，则是普通文本消息
        if (StringUtils.isBlank(message.getMobContentUrl())) {
            messageInfo.setLinkMsg(false);
        } else {
            messageInfo.setLinkMsg(true);
            messageInfo.setMsgUrl(message.getMobContentUrl());
            messageInfo.setTitle(message.getTitle());
            messageInfo.setOpenInDing(true);
        }
        // Every message built here uses the CREATE operation type.
        messageInfo.setMessageType(DingdingMsgOperateType.CREATE.getNumber());
        return messageInfo;
    }


    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Completion and deletion both run the same state update for the given instance.
        DingdingCommonUtil.updateProcessInstanceState(ctx, proceInstanceId);
    }


    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Same call as completeProcessInstance; this handler does nothing different for a deleted
        // instance.
        DingdingCommonUtil.updateProcessInstanceState(ctx, proceInstanceId);
    }

}
