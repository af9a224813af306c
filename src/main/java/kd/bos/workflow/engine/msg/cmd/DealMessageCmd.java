/*
 * Re-delivers stored wf_msg_message records to a single user over one or more channels and reports
 * results to FailMessageUtil.dealFailMessage. execute loads the records and skips those whose
 * config sets isAutoDeal false. For each channel, taken from the dealChannel override or the
 * record's own list, it instantiates the channel's handler class by reflection and calls
 * dealMessage when canDealMessage accepts. Per-channel exceptions are caught: the to-do content is
 * updated and the message with its stack trace is stored under message id and channel. Successes
 * are stored the same way, but only when isResend is true.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 重发消息
 */
public class DealMessageCmd implements Command<Void>, Serializable {

    private static Log logger = LogFactory.getLog(DealMessageCmd.class);

    private static final long serialVersionUID = 1L;
    /**
     * Ids of the wf_msg_message records to re-deliver.
     */
    private List<Long> messageIds;
    /**
     * The sole recipient placed on every rebuilt message.
     */
    private Long userId;
    /**
     * When true, successes are collected and dealFailMessage always runs; when false, it runs only
     * if something failed.
     */
    private Boolean isResend;
    /**
     * Optional comma-separated channel list that overrides each record's own channels.
     */
    private String dealChannel;

    /**
     * Column holding the message's JSON config, read both for isAutoDeal and as the message
     * params.
     */
    private static final String STR_CONFIG = "config";

    public DealMessageCmd(List<Long> messageIds, String dealChannel, Long userId, Boolean isResend) {
        this.messageIds = messageIds;
        this.dealChannel = dealChannel;
        this.userId = userId;
        this.isResend = isResend;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // With no ids or no user, nothing is loaded and dealFailMessage is not called.
        if (messageIds == null || messageIds.isEmpty() || StringUtils.isBlank(userId)) {
            return null;
        }

        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        //元数据：wf_msg_message
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("wf_msg_message",
            "id,title,content,entitynumber,sendername,channels,tplscene," + STR_CONFIG + ",toall",
            new QFilter[] {new QFilter("id", "in", messageIds)});

        JSONObject failMsgs = new JSONObject();
        Map<Long, Map<String, MessageInfo>> successMsgs = new HashMap<>();
        Map<String, MsgChannelInfo> unenableChannels = new HashMap<>();
        for (DynamicObject dynamicObject : dynObjs) {
            // 检查消息是否设置不自动处理
            String msgParams = dynamicObject.getString(STR_CONFIG);
            Map<String, Object> param;
            // isAutoDeal is parsed only when the config text contains that word; a false value
            // skips the whole record on every channel.
            if (msgParams != null && msgParams.contains("isAutoDeal")
                && !(Boolean)(param = SerializationUtils.fromJsonString(msgParams, Map.class)).get("isAutoDeal")) {
                continue;
            }
            String channels = dealChannel;
            // Without an override, the record's own channels are used, and a record with none is
            // skipped.
            if (StringUtils.isBlank(dealChannel)) {
                channels = dynamicObject.getString("channels");
                if (StringUtils.isBlank(channels)) {
                    continue;
                }
            }
            String[] channleArr = channels.split(",");
            for (String channel : channleArr) {
                MessageInfo message = null;
                try {
                    // A null config sends the channel to the fallback lookup in the else branch.
                    MsgChannelInfo config = MessageChannelUtils.getChannelConfig(channel);
                    Map<String, Object> params = new HashMap<>();
                    message = buildMessageInfo(dynamicObject, channel, userIds);
                    if (config != null) {
                        params.put("msgChannelInfo", config);
                        AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
                        if (serviceHandler.canDealMessage(message, params)) {
                            serviceHandler.dealMessage(null, message);
                            if (isResend) {
                                // Successes are grouped as message id to channel to message, so
                                // one record sent on two channels gives one entry holding two
                                // channels.
                                Map<String, MessageInfo> map = successMsgs.get(message.getId());
                                if (map == null) {
                                    map = new HashMap<String, MessageInfo>();
                                }
                                map.put(channel, message);
                                successMsgs.put(message.getId(), map);
                            }
                        }
                    } else {
                        // The full channel table is loaded on first need and reused, but reloaded
                        // each time while it stays empty.
                        if (unenableChannels.isEmpty()) {
                            unenableChannels = getUnenbleChannels();
                        }
                        config = unenableChannels.get(channel);
                        if (config != null) {
                            params.put("msgChannelInfo", config);
                            AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
                            // A handler that would accept the message on a channel missing from
                            // the enabled configs raises an error, which the catch below records
                            // as a failure for that channel.
                            if (serviceHandler.canDealMessage(message, params)) {
                                logger.info("deal message : [%s];channel : [%s] is not enable.", dynamicObject.getLong("id"), channel);
                                throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), channel, "channel is not enable.");
                            }
                        }
                    }
                } catch (Exception e) {
                    String errorInfo = WfUtils.getExceptionStacktrace(e);
                    // The message is rebuilt when the exception came before it was built, for
                    // example from getChannelConfig.
                    if (message == null) {
                        message = buildMessageInfo(dynamicObject, channel, userIds);
                    }
                    //更新todo msg message content
                    MessageServiceUtil.updateToDoMsgContent(null, message);

                    // Failures nest as {"<id>": {"<channel>": {"message": ..., "failReason":
                    // ...}}}, merging channels of the same message.
                    JSONObject messageJson = failMsgs.getJSONObject(message.getId().toString());
                    if (messageJson == null) {
                        messageJson = new JSONObject();
                    }
                    JSONObject channelMessageJson = new JSONObject();
                    channelMessageJson.put("message", message);
                    channelMessageJson.put("failReason", errorInfo);
                    messageJson.put(channel, channelMessageJson);
                    failMsgs.put(message.getId().toString(), messageJson);
                }
            }
        }
        // This condition reduces to isResend or failures exist; a non-resend run with no failures
        // skips reporting.
        if (isResend || (!isResend && !failMsgs.isEmpty())) {
            //处理重发消息流程
            FailMessageUtil.dealFailMessage(failMsgs, successMsgs);
        }
        return null;
    }

    /**
     * Rebuilds a MessageInfo from the stored record for one channel, using the channel as the
     * notify type and parsing the config JSON into params when it is not blank.
     */
    private MessageInfo buildMessageInfo(DynamicObject dynamicObject, String channel, List<Long> userIds) {
        MessageInfo message = new MessageInfo();
        message.setId(dynamicObject.getLong("id"));
        message.setUserIds(userIds);
        message.setTplScene(dynamicObject.getString("tplscene"));
        message.setMessageTitle(dynamicObject.getLocaleString("title"));
        message.setMessageContent(dynamicObject.getLocaleString("content"));
        message.setEntityNumber(dynamicObject.getString("entitynumber"));
        message.setMessageSenderName(dynamicObject.getLocaleString("sendername"));
        message.setTplScene(dynamicObject.getString("tplscene"));
        message.setNotifyType(channel);
        message.setToAll(dynamicObject.getBoolean("toall"));
        String params = dynamicObject.getString(STR_CONFIG);
        if (StringUtils.isNotBlank(params)) {
            message.setParams((Map<String, Object>)SerializationUtils.fromJsonString(params, Map.class));
        }
        return message;
    }

    /**
     * Strips a trailing ".java" before instantiating by class name, so "a.b.Handler.java" becomes
     * "a.b.Handler".
     */
    private static AbstractMessageServiceHandler getMessageServiceHandler(MsgChannelInfo config) {
        logger.debug("channelServiceClass: " + config.getServiceclass());
        String serviceClass = config.getServiceclass().trim();
        String serviceClazz = serviceClass.endsWith(".java") ? serviceClass.substring(0, serviceClass.length() - 5) : serviceClass;
        return (AbstractMessageServiceHandler)ReflectUtil.instantiate(serviceClazz);
    }

    /**
     * 获取未启用的通道配置
     */
    private static Map<String, MsgChannelInfo> getUnenbleChannels() {
        // Loads every msg_channel record with a null filter and keys each by its number; a later
        // record with the same number replaces an earlier one.
        Map<String, MsgChannelInfo> channels = new HashMap<>(10);
        //获取所有渠道配置
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("msg_channel", "number,serviceclass," + STR_CONFIG, null);
        for (DynamicObject dynObj : dynObjs) {
            MsgChannelInfo channelInfo = new MsgChannelInfo();
            channelInfo.setServiceclass(dynObj.getString("serviceclass"));
            channelInfo.setNumber(dynObj.getString("number"));
            channelInfo.setConfig(dynObj.getString(STR_CONFIG));
            channels.put(dynObj.getString("number"), channelInfo);
        }
        return channels;
    }

}
