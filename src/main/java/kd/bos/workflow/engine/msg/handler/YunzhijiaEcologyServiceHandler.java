/*
 * Connects workflow to-dos and messages to the Yunzhijia ecology service by handing each operation
 * to the Yunzhijia utility classes, tagged with this handler's type string. Creating a to-do
 * splits the request into per-enterprise batches of users. Dealing and deleting update the remote
 * to-do state and can retry after short pauses when the context allows immediate retry. Sending a
 * message needs at least one user with an open id and non-blank rebuilt content. Finishing or
 * deleting a process instance removes its stored to-do states, and channel checks validate the
 * JSON account configuration before use.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.engine.WfUtils;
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

/**
 * 云之家生态应用消息
 * */
public class YunzhijiaEcologyServiceHandler extends AbstractServiceHandler {

    private static Log logger = LogFactory.getLog(YunzhijiaEcologyServiceHandler.class);

    /**
     * Every utility call in this handler passes this key, so the created, updated and checked
     * to-do records are all tied to this service type.
     */
    public final static String TYPE = "yunzhijiaeco";

    @Override
    public String getServiceType() {
        return TYPE;
    }

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        // The parent's work runs first and outside the try, so a failure there is not wrapped in
        // the Yunzhijia to-do error.
        super.createToDo(ctx, info);
        try {
            // One incoming to-do may become several, and each is sent separately.
            List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
            for(ToDoInfo toDoInfo : toDoInfos) {
                // Users are grouped by enterprise id because each Yunzhijia create call targets
                // one enterprise; a split with no resolvable users is skipped rather than failing
                // the whole call.
                Map<String, List<MessageUser>> messageUsersByEid = YunzhijiaCommonUtil.getMessageUserGroupByEid(toDoInfo.getUserIds());
                if(messageUsersByEid == null || messageUsersByEid.size() <= 0) {
                    continue;
                }
                for (Map.Entry<String, List<MessageUser>> entrySet : messageUsersByEid.entrySet()) {
                    List<Long> userIds = YunzhijiaCommonUtil.getUserIds(entrySet.getValue());
                    toDoInfo.setUserIds(userIds);
                    YunzhijiaCommonUtil.createUserToDo(ctx, toDoInfo, YzjToDoState.CREATE, TYPE);
                }
            }
        } catch (Exception e) {
            logger.info("生态云之家创建待办失败"+e.getMessage());
            // Any failure from rebuilding, grouping or creating ends the loop, so batches already
            // created stay while later ones are not attempted.
            throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(),e.getMessage());
        }
    }

    /**
     * 处理待办
     * @param ctx
     * @param info
     */
    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("云之家服务dealToDo ctx: "+ctx.toString()+", taskId:"+info.getTaskId());
        // The task id check sits outside the try, so its failure propagates without the retry
        // logic or the deal-error wrapper.
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
        } catch (Exception e) {
            logger.info("更改云之家任务状态为“已办”失败。 "+e.getMessage());
            // Without immediate retry, the first failure is thrown at once, leaving any retry to
            // the caller.
            if(!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(),e.getMessage());
            }
            try {
                // Each retry waits longer: 500 ms, then 1000 ms, then 3000 ms. That gives up to
                // four attempts and 4.5 seconds of sleeping before giving up. An interrupted sleep
                // is caught like any other failure and moves on to the next attempt.
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
            } catch (Exception e1) {
                logger.info("[第一次重试]更改云之家任务状态为“已办”失败。 "+e.getMessage());
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                } catch (Exception e2) {
                    logger.info("[第二次重试]更改云之家任务状态为“已办”失败。 "+e.getMessage());
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DEAL, TYPE);
                    } catch (Exception e3) {
                        logger.info("[第三次重试]更改云之家任务状态为“已办”失败。 "+e.getMessage());
                        // The thrown exception wraps the first attempt's error e, not the last
                        // retry's.
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(),e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * 删除待办
     * @param ctx
     * @param info
     */
    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        logger.info("云之家服务deleteToDo ctx: "+ctx.toString());
        // The same check-then-retry pattern as dealToDo, but with the DELETE state and the delete
        // error code.
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
        } catch (Exception e) {
            logger.info("删除云之家待办失败。 "+e.getMessage());
            if(!ctx.isImmediatelyRetry()) {
                throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(),e.getMessage());
            }
            try {
                // Delays of 500, 1000 and 3000 ms between the four attempts, matching dealToDo.
                Thread.sleep(500);
                YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
            } catch (Exception e1) {
                logger.info("[第一次重试]删除云之家待办失败。 "+e.getMessage());
                try {
                    Thread.sleep(1000);
                    YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                } catch (Exception e2) {
                    logger.info("[第二次重试]删除云之家待办失败。 "+e.getMessage());
                    try {
                        Thread.sleep(3000);
                        YunzhijiaCommonUtil.updateUserToDo(ctx, info, YzjToDoState.DELETE, TYPE);
                    } catch (Exception e3) {
                        logger.info("[第三次重试]删除云之家待办失败。 "+e.getMessage());
                        throw new WFMessageServiceException(e, WFErrorCode.yzjdeleteTodoError(),e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 检查待办
     * @param ctx
     * @param info
     */
    @Override
    public void checkTodo(MessageContext ctx, ToDoInfo info) {
        logger.info("云之家服务deleteToDo ctx: "+ctx.toString());
        YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
        try {
            // Checking makes a single attempt with no retry, even when the context allows
            // immediate retry.
            YunzhijiaCommonUtil.checkUserToDo(ctx, info, YzjToDoState.CHECK, TYPE);
        } catch (Exception e) {
            logger.info("check user todo is error:"+e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(),e.getMessage());
        }

    }

    /**
     * 发送消息
     * @param ctx MessageContext
     * @param message MessageInfo
     */
    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        try {
            super.sendMessage(ctx, message);
            YunzhijiaCommonUtil.embellishTodoUrl(null, message, TYPE);
            List<MessageUser> messageUsers = getMessageUser(message);
            // 没有openid的用户时不发送
            if (messageUsers.isEmpty()) {
                logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
                // This throw is inside the try, so the catch below wraps it again. The caller then
                // sees the send-message error code on the outer exception.
                throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(), "message userIds has no openIds all");
            }
            List<MessageInfo> messages = rebuildMessageInfos(message);
            // The blank-content error is also rewrapped by the catch below under the send-message
            // code, with this exception kept as the cause.
            if (MessageUtils.isBlankMessage(messages)) {
                logger.info("YunzhijiaEcologyServiceHandler-- messagecontent is blank");
                throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
            }
            // The last flag reports whether all users share one enterprise id, so the sending step
            // can decide whether the users must be split before posting.
            sendServiceMessage(messages, messageUsers, YunzhijiaPubUtil.isEidSame(messageUsers));
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
        }
    }

    /**
     * 检验渠道信息
     * @param msgChannelInfo
     * @return
     */
    @Override
    public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
        String mobileappconfig = msgChannelInfo.getMobileappconfig();
        if (WfUtils.isEmpty(mobileappconfig)) {
            return false;
        }
        // An empty array skips the loop and the method returns true, so only entries that are
        // present are validated.
        JSONArray configs = JSON.parseArray(mobileappconfig);
        for (int i = 0; i < configs.size(); i++) {
            JSONObject pubacc = configs.getJSONObject(i);
            String pubaccId = pubacc.getString("pubaccid");
            String pubaccKey = pubacc.getString("pubacckey");
            String pubaccApiUrl = pubacc.getString("pubaccapiurl");
            String accrEditUrl = pubacc.getString("accrediturl");
            // Every account entry needs these four fields. The first entry missing any of them
            // fails the whole configuration.
            if (WfUtils.isEmpty(pubaccId) || WfUtils.isEmpty(pubaccKey) || WfUtils.isEmpty(pubaccApiUrl) || WfUtils.isEmpty(accrEditUrl)) {
                return false;
            }
            // Only an entry whose account number equals flowassist, ignoring case, must also carry
            // the seven ecology app and to-do URL fields. For example, an entry "FlowAssist" with
            // no appid returns false.
            if(pubacc.getString("pubaccnumber").equalsIgnoreCase("flowassist")) {
                String appId = pubacc.getString("appid");
                String appKey = pubacc.getString("appkey");
                String mainId = pubacc.getString("maineid");
                String ecologySecret  = pubacc.getString("ecologysecret");
                String createTodoUrl = pubacc.getString("createtodourl");
                String handleTodoUrl = pubacc.getString("handletodourl");
                String checkTodoUrl = pubacc.getString("checktodourl");
                if(WfUtils.isEmpty(appId)||WfUtils.isEmpty(appKey)||WfUtils.isEmpty(mainId)
                        ||WfUtils.isEmpty(ecologySecret)
                        ||WfUtils.isEmpty(createTodoUrl)
                        ||WfUtils.isEmpty(handleTodoUrl)||WfUtils.isEmpty(checkTodoUrl)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 发送消息
     * @param messageInfo
     * @param messageUsers
     */
    @Override
    public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
        // The enterprise id is taken from the first user, so the list must be non-empty and all
        // its users must belong to that enterprise. Open ids are collected in list order.
        String eId = messageUsers.get(0).getEid();
        List<String> openIds = new ArrayList<>(messageUsers.size());
        for (MessageUser messageUser : messageUsers) {
            openIds.add(messageUser.getOpenId());
        }
        YunzhijiaPubUtil.sendMessage(eId, openIds, messageInfo, TYPE);
        // Success is reported whenever the send call returns without throwing; exceptions from it
        // propagate to the caller.
        return MessageUtils.wrapResult("success", null);
    }

    /**
     * 流程完成
     * @param ctx
     * @param proceInstanceId
     */
    @Override
    public void completeProcessInstance(MessageContext ctx, Long proceInstanceId) {
        //删除云之家待办表中的对应的待办信息
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    /**
     * Deleting an instance clears the same stored to-do state rows as completing it, keyed by
     * process instance id.
     */
    @Override
    public void deleteProcessInstance(MessageContext ctx, Long proceInstanceId) {
        YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(proceInstanceId);
    }

    /**
     * Both capability flags are fixed to true, so the framework may call synchronous handling and
     * checkTodo for this service.
     */
    @Override
    public boolean canSynch() {
        return true;
    }

    @Override
    public boolean canCheck() {
        return true;
    }

}
