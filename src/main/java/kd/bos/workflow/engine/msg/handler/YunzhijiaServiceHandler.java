/*
 * Sends workflow to-dos and messages through the Yunzhijia channel and keeps the to-dos' remote
 * state in step with the engine. Creation splits a to-do into a rebuilt list and creates each
 * entry through YunzhijiaCommonUtil. Dealing, deleting and checking update that to-do through the
 * same utility, and dealing and deleting can retry in place. Messages are resolved to users,
 * rebuilt, checked for content and passed to sendServiceMessage, while postMessage sends one batch
 * under a single eid. inspectChannelInfo judges whether a channel's public-account configuration
 * is complete, and ending or deleting a process instance clears its stored to-do states.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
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

public class YunzhijiaServiceHandler extends AbstractServiceHandler {
    private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);
    /**
     * Service type key returned by getServiceType and handed to the Yunzhijia utility calls below.
     */
    public static final String TYPE = "yunzhijia";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void updateTodoContent(ToDoInfo todoInfo) {

        Map<String, Object> resultMap = MessageServiceUtil.updateToDoMsgContentForYunzhijia(config, todoInfo);
        YunzhijiaCommonUtil.wrapContent(todoInfo, resultMap, TYPE, todoInfo.getParams());
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The superclass step runs first; then the to-do is rebuilt into a list and each entry is
        // created in turn.
        super.createToDo(ctx, info);
        List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
        for (ToDoInfo toDoInfo : toDoInfos) {
            try {
                YunzhijiaCommonUtil.createUserToDo(ctx, toDoInfo, YzjToDoState.CREATE, TYPE);
                logger.debug("create todo content=" + toDoInfo.getTaskId());
            } catch (Exception e) {
                // The first failure ends the loop, so entries after it are not created while
                // entries before it stay created.
                throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
            }
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        logger.debug("云之家服务dealToDo ctx: " + ctx.toString() + ",taskId:" + info.getTaskId());
        // The task ID is validated before any remote call is tried.
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
        } catch (Exception e) {
            // Attempt 0 is logged with no retry prefix.
            logYzjError(e, 0, YzjToDoState.DEAL);
            // Without immediate retry the first failure is thrown at once; otherwise three more
            // attempts follow after waits of 500, 1000 and 3000 ms, about 4.5 s in all, and the
            // first success ends the chain.
            if (!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
            }
            // 立即重试，最多三次，间隔逐次加长
            try {
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
            } catch (Exception e1) {
                logYzjError(e1, 1, YzjToDoState.DEAL);
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                } catch (Exception e2) {
                    logYzjError(e2, 2, YzjToDoState.DEAL);
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                    } catch (Exception e3) {
                        logYzjError(e3, 3, YzjToDoState.DEAL);
                        // Only the first exception e becomes the cause; the later ones are only
                        // logged.
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
                    }
                }

            }
        }
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("云之家服务deleteToDo ctx: " + ctx.toString());
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            // Same retry chain as dealToDo, but with the DELETE state and the delete error code.
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
        } catch (Exception e) {
            logYzjError(e, 0, YzjToDoState.DELETE);
            if (!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
            }
            // 立即重试，最多三次，间隔逐次加长
            try {
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
            } catch (Exception e1) {
                logYzjError(e1, 1, YzjToDoState.DELETE);
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                } catch (Exception e2) {
                    logYzjError(e2, 2, YzjToDoState.DELETE);
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                    } catch (Exception e3) {
                        logYzjError(e3, 3, YzjToDoState.DELETE);
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(), e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds one log line: a retry prefix for times 1 to 3 and none for 0 or other values, then a
     * delete-failed text for DELETE or a set-to-done-failed text for every other state, then the
     * exception message; for example times 2 with DELETE gives the second-retry prefix, the delete
     * text and the message.
     */
    private void logYzjError(Exception e, int times, YzjToDoState todostate) {
        StringBuilder errorInfo = new StringBuilder();
        if (1 == times) {
            errorInfo.append(ResManager.loadKDString("[第一次重试]","YunzhijiaServiceHandler_0","bos-wf-engine"));
        } else if (2 == times) {
            errorInfo.append(ResManager.loadKDString("[第二次重试]","YunzhijiaServiceHandler_1","bos-wf-engine"));
        } else if (3 == times) {
            errorInfo.append(ResManager.loadKDString("[第三次重试]","YunzhijiaServiceHandler_2","bos-wf-engine"));
        }
        if (YzjToDoState.DELETE == todostate) {
            errorInfo.append(ResManager.loadKDString("删除云之家待办失败。","YunzhijiaServiceHandler_3","bos-wf-engine"));
        } else {
            errorInfo.append(ResManager.loadKDString("更改云之家任务状态为“已办”失败。","YunzhijiaServiceHandler_4","bos-wf-engine"));
        }
        errorInfo.append(e.getMessage());
        logger.info(errorInfo.toString());
    }

    @Override
    public void checkTodo(MessageContext ctx, ToDoInfo info) {
        logger.debug("云之家服务checkToDo ctx: " + ctx.toString());

        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            // No retry here; a failure is logged and rethrown as a check error.
            YunzhijiaCommonUtil.checkUserToDo(ctx, info, YzjToDoState.CHECK, TYPE);
        } catch (Exception e) {
            logger.info("check user todo is error:" + e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
        }

    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        // Every exception in this block, including the two thrown on purpose below, is caught and
        // rewrapped with the send-message error code, so the blank-content error ends up nested as
        // the cause.
        try {
            super.sendMessage(ctx, message);
            YunzhijiaCommonUtil.embellishTodoUrl(null, message, TYPE);
            List<MessageUser> messageUsers = getMessageUser(message);
            // An empty user list stops the send before any message content is rebuilt.
            if (messageUsers.isEmpty()) {
                logger.debug(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), "message userIds has no openIds all");
            }
            List<MessageInfo> messages = rebuildMessageInfos(message);
            if (MessageUtils.isBlankMessage(messages)) {
                logger.debug("YunzhijiaServiceHandler-messagecontent is blank");
                throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
            }
            sendServiceMessage(messages, messageUsers, YunzhijiaPubUtil.isEidSame(messageUsers));
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
        }
    }

    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        // Returns true only if the config is non-empty and every array entry has pubaccid,
        // pubacckey, pubaccapiurl and accrediturl, with flowassist entries also needing appid,
        // appkey and the three to-do URLs; the first gap returns false, and an empty array returns
        // true.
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

            if (WfUtils.isEmpty(pubaccId) || WfUtils.isEmpty(pubaccKey) || WfUtils.isEmpty(pubaccApiUrl)
                    || WfUtils.isEmpty(accrEditUrl)) {
                return false;
            }
            // 编号为“flowassist”的公众号还需配置待办相关的应用信息和地址
            if (pubacc.getString("pubaccnumber").equalsIgnoreCase("flowassist")) {
                String appId = pubacc.getString("appid");
                String appKey = pubacc.getString("appkey");
                String createTodoUrl = pubacc.getString("createtodourl");
                String handleTodoUrl = pubacc.getString("handletodourl");
                String checkTodoUrl = pubacc.getString("checktodourl");

                if (WfUtils.isEmpty(appId) || WfUtils.isEmpty(appKey) || WfUtils.isEmpty(createTodoUrl)
                        || WfUtils.isEmpty(handleTodoUrl) || WfUtils.isEmpty(checkTodoUrl)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {

        // Expects at least one user and sends the whole batch under the first user's eid; the open
        // IDs keep the users' order, duplicates included.
        String eId = messageUsers.get(0).getEid();
        List<String> openIds = new ArrayList<>(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            openIds.add(messageUser.getOpenId());
        }
        YunzhijiaPubUtil.sendMessage(eId, openIds, messageInfo, TYPE);
        // The result is a fixed success map; a failing send can only show as an exception thrown
        // from the call above.
        return MessageUtils.wrapResult("success", null);
    }

    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        // Completing and deleting an instance both lead to the same cleanup by process instance
        // ID.
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    @Override
    public boolean canSynch() {
        // Declares that to-dos on this channel can be synchronized; canCheck below pairs with the
        // checkTodo implementation.
        return true;
    }

    @Override
    public boolean canCheck() {
        return true;
    }
}
