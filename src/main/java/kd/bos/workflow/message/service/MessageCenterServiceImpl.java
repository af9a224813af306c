package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.MCenterServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * The message centre service registered in {@code ServiceFactory} under "MessageCenterService" /
 * {@link IMessageCenterService}: sends messages through their channels, stores them in
 * wf_msg_message and wf_msg_receiver, circulates and transfers
 * business tasks through the engine's task service, and gives list fields and bill links.
 */
public class MessageCenterServiceImpl implements IMessageCenterService {

    private static final Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    /**
     * Message rows; each receiver row in ENTITY_RECEIVER points to one by messageid.
     */
    private static final String ENTITY_MESSAGE = "wf_msg_message";

    private static final String ENTITY_RECEIVER = "wf_msg_receiver";

    /**
     * The default list: any query type not matched below, null included, gets these fields.
     */
    private static final List<String> TASK_FIELDS = Arrays.asList("id", "subject", "billno", "entityname",
            "startname", "createdate", "name");

    private static final List<String> HANDLED_FIELDS = Arrays.asList("id", "subject", "billno", "entityname",
            "startname", "createdate", "endtime", "name");

    private static final List<String> APPLYED_FIELDS = Arrays.asList("id", "subjectshow", "billno", "entrabillnameshow",
            "entitynumber", "businesskey", "createdate", "endtime");

    /** Running processes (wf_execution_tc) have no end time; their names are the display fields. */
    private static final List<String> TOAPPLY_FIELDS = Arrays.asList("id", "subjectshow", "billno",
            "entrabillnameshow", "entitynumber", "businesskey", "createdate", "activitynameshow", "handletime");

    private static final List<String> MESSAGE_FIELDS = Arrays.asList("id", "title", "content", "sendername",
            "entitynumber", "createdate", "tplscene");

    /**
     * Looked up on each call from the default engine instead of being kept in a field.
     */
    private TaskService getTaskService() {
        return ProcessEngines.getDefaultProcessEngine().getTaskService();
    }

    /**
     * Sends a message through each channel of its notify type (the message centre's own channel
     * when none is given): the message centre's channel stores it, every other channel goes through
     * the engine's handler registered for it. All channels are tried; the failures are thrown
     * together afterwards, so that the sending job is retried.
     */
    @Override
    public void sendMessage(MessageInfo messageInfo) {
        List<String> failMsgs = send(messageInfo);
        if (!failMsgs.isEmpty()) {
            // The code comes from the caller's notify type, which may still be empty, since send
            // sets channels only on copies. Failures join as "[A] x | [B] y".
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(messageInfo.getNotifyType()),
                    String.join(" | ", failMsgs));
        }
    }

    /** Sends each message; "success" is false and "data"."failMsgs" lists the failures when any failed. */
    public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        // Never throws for channel failures; a null or empty list gives success true with an empty
        // failMsgs.
        List<String> failMsgs = new ArrayList<>();
        if (messageInfos != null) {
            for (MessageInfo messageInfo : messageInfos) {
                failMsgs.addAll(send(messageInfo));
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("failMsgs", failMsgs);
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", failMsgs.isEmpty());
        result.put("data", data);
        return result;
    }

    /** The channels the message type sends through, comma separated. */
    public String getChannelsOfMsgType(String type) {
        return MessageServiceHelper.getChannelsByMsgTypeNum(type);
    }

    private List<String> send(MessageInfo messageInfo) {
        List<String> failMsgs = new ArrayList<>();
        // A null message sends nothing and reports no failure, so sendMessage returns quietly.
        if (messageInfo == null) {
            return failMsgs;
        }
        // The defaults go into the caller's own map before any copy is made; existing entries are
        // kept.
        if (messageInfo.getParams() == null) {
            messageInfo.setParams(new HashMap<>());
        }
        Map<String, Object> params = messageInfo.getParams();
        params.putIfAbsent("userFilter", new HashMap<String, Object>());
        params.putIfAbsent("successSendUser", new ArrayList<Object>());
        params.putIfAbsent("msgVerifyInfo", new HashMap<String, Object>());
        // Only a JSON string is read as the context; a missing or other value gives an empty one.
        // Either way one context is shared by all channels.
        Object ctxJson = params.get("messageContext");
        MessageContext ctx = ctxJson instanceof String
                ? SerializationUtils.fromJsonString((String) ctxJson, MessageContext.class)
                : new MessageContext();
        // No notify type means the message centre's own channel alone.
        String notifyType = WfUtils.isEmpty(messageInfo.getNotifyType()) ? MCenterServiceHandler.TYPE
                : messageInfo.getNotifyType();
        // " A, B,,C" gives A, B and C; blanks are skipped, but duplicates are not, so "A,A" sends
        // twice.
        for (String channel : notifyType.split(",")) {
            channel = channel.trim();
            if (channel.isEmpty()) {
                continue;
            }
            // The message centre channel matches case-insensitively and gets a new handler; other
            // channels come from the engine's message service.
            AbstractMessageServiceHandler handler = MCenterServiceHandler.TYPE.equalsIgnoreCase(channel)
                    ? new MCenterServiceHandler()
                    : ((MessageServiceImpl) MessageServiceUtil.getMessageService()).getService(channel);
            // An unknown or disabled channel is reported as a failure; the remaining channels
            // still run.
            if (handler == null) {
                failMsgs.add(String.format("[%s] channel is not enable", channel));
                continue;
            }
            // Each channel gets its own copy naming only that channel.
            MessageInfo channelMessage = messageInfo.copy();
            channelMessage.setNotifyType(channel);
            try {
                handler.sendMessage(ctx, channelMessage);
                // Only the first id a channel assigns is kept on the caller's message; later
                // channels do not overwrite it.
                if (messageInfo.getId() == null) {
                    messageInfo.setId(channelMessage.getId());
                }
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error leaves the loop and the failures
                // gathered so far are not returned.
                logger.warn(String.format("message [%s] not sent through channel %s: %s", messageInfo.getTitle(), channel,
                        e.getMessage()), e);
                // E.g. "[B] timeout"; a null exception message prints as "[B] null".
                failMsgs.add(String.format("[%s] %s", channel, e.getMessage()));
            }
        }
        return failMsgs;
    }

    /** Stores the message in the message centre's tables: the message and one receiver row per user. */
    @Override
    public void saveMessage(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(ENTITY_MESSAGE);
        // A preset id becomes the primary key; otherwise the save assigns one, read back below.
        if (messageInfo.getId() != null) {
            message.set("id", messageInfo.getId());
        }
        // One timestamp for every row of this save, so the message and its receivers carry the
        // same dates.
        Date now = new Date();
        // Plain text wins; the multilingual one is used only when the plain text is empty.
        message.set("title", text(messageInfo.getTitle(), messageInfo.getMessageTitle()));
        message.set("content", text(messageInfo.getContent(), messageInfo.getMessageContent()));
        message.set("sendername", text(messageInfo.getSenderName(), messageInfo.getMessageSenderName()));
        message.set("senderid", messageInfo.getSenderId());
        message.set("entitynumber", messageInfo.getEntityNumber());
        message.set("bizdataid", messageInfo.getBizDataId());
        message.set("tag", messageInfo.getTag());
        message.set("channels", messageInfo.getNotifyType());
        message.set("tplscene", messageInfo.getTplScene());
        message.set("toall", messageInfo.isToAll());
        // The message counts under its type: the msg_type whose number the message names.
        DynamicObject type = WfUtils.isEmpty(messageInfo.getType()) ? null
                : QueryServiceHelper.queryOne("msg_type", "id", new QFilter[] { new QFilter("number", "=", messageInfo.getType()) });
        // No matching msg_type, or no type given, leaves the column null and, below, skips the
        // count.
        message.set("type", type == null ? null : type.getLong("id"));
        // Send time and create date share one value: the given send time, else now.
        message.set("sendtime", messageInfo.getSendTime() == null ? now : messageInfo.getSendTime());
        message.set("createdate", messageInfo.getSendTime() == null ? now : messageInfo.getSendTime());
        message.set("modifydate", now);
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] { message });
        // The id is taken back only when the caller gave none and the saved key is a Long.
        if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject && messageInfo.getId() == null) {
            Object id = ((DynamicObject) saved[0]).getPkValue();
            if (id instanceof Long) {
                messageInfo.setId((Long) id);
            }
        }
        // With no users only the message row is written; no receivers and no count change.
        if (messageInfo.getUserIds() == null || messageInfo.getUserIds().isEmpty()) {
            return;
        }
        List<DynamicObject> receivers = new ArrayList<>(messageInfo.getUserIds().size());
        // Ids are not de-duplicated: a user listed twice gets two receiver rows.
        for (Long userId : messageInfo.getUserIds()) {
            DynamicObject receiver = BusinessDataServiceHelper.newDynamicObject(ENTITY_RECEIVER);
            receiver.set("messageid", messageInfo.getId());
            receiver.set("receiverid", userId);
            receiver.set("readstate", "unread");
            receiver.set("createdate", now);
            receiver.set("modifydate", now);
            receivers.add(receiver);
        }
        // All receivers are saved in one call, after the message so its id is known.
        SaveServiceHelper.save(receivers.toArray(new DynamicObject[0]));
        // Each receiver has one more unread message to count; one without type is not counted, as on read and delete.
        if (type != null) {
            MessageQuantitySummaryUtils.updateMessageQuantitySummary(messageInfo, messageInfo.getUserIds());
        }
    }

    /** The plain text, or else the multilingual text in the current language. */
    private static String text(String plain, ILocaleString multi) {
        // ("Hi", m) gives "Hi"; ("", m) gives m in the current language; (null, null) gives null.
        return WfUtils.isNotEmpty(plain) || multi == null ? plain : multi.getLocaleValue();
    }

    @Override
    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        BatchOperateResult result = new BatchOperateResult();
        // A null param or no task ids returns the result untouched.
        if (param == null || WfUtils.isEmptyForCollection(param.getTaskIds())) {
            return result;
        }
        int success = 0;
        int failed = 0;
        StringBuilder msg = new StringBuilder();
        // Tasks are handled one by one; a failure is counted and logged and the rest still run.
        for (Long taskId : param.getTaskIds()) {
            try {
                getTaskService().taskCirculation(taskId, param.getCirculateUserIds(), param.getCirculateMsg(), null);
                success++;
            } catch (RuntimeException e) {
                failed++;
                logger.warn(String.format("circulate business task %s failed: %s", taskId, e.getMessage()), e);
                // validateMsg reads like "101:not found;202:null;", a null exception message
                // printing as null.
                msg.append(taskId).append(':').append(e.getMessage()).append(';');
            }
        }
        result.setSucessCount(success);
        result.setFailedCount(failed);
        result.setValidateMsg(msg.toString());
        return result;
    }

    @Override
    public BatchOperateResult transferBizTask(TransferOperationParam param) {
        BatchOperateResult result = new BatchOperateResult();
        if (param == null || WfUtils.isEmptyForCollection(param.getTaskIds())) {
            return result;
        }
        int success = 0;
        int failed = 0;
        StringBuilder msg = new StringBuilder();
        for (Long taskId : param.getTaskIds()) {
            try {
                getTaskService().taskTransfer(taskId, param.getTransfererId(), param.getTransferOpinion(),
                        param.getTransferSubscribe(), param.getOperaterId(), Boolean.FALSE);
                success++;
            } catch (RuntimeException e) {
                failed++;
                logger.warn(String.format("transfer business task %s failed: %s", taskId, e.getMessage()), e);
                msg.append(taskId).append(':').append(e.getMessage()).append(';');
            }
        }
        result.setSucessCount(success);
        result.setFailedCount(failed);
        result.setValidateMsg(msg.toString());
        return result;
    }

    @Override
    public List<Map<String, String>> getTaskAndMessageFields(String queryType) {
        List<String> keys;
        // Matched ignoring case; null matches nothing and falls to TASK_FIELDS.
        if ("handled".equalsIgnoreCase(queryType)) {
            keys = HANDLED_FIELDS;
        } else if ("toapply".equalsIgnoreCase(queryType)) {
            keys = TOAPPLY_FIELDS;
        } else if ("applyed".equalsIgnoreCase(queryType)) {
            keys = APPLYED_FIELDS;
        } else if ("message".equalsIgnoreCase(queryType) || "notice".equalsIgnoreCase(queryType)
                || "warning".equalsIgnoreCase(queryType) || "alarm".equalsIgnoreCase(queryType)) {
            keys = MESSAGE_FIELDS;
        } else {
            keys = TASK_FIELDS;
        }
        // Each field is a one-entry map {"fieldKey": key}, built fresh on every call.
        List<Map<String, String>> fields = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, String> field = new HashMap<>(2);
            field.put("fieldKey", key);
            fields.add(field);
        }
        return fields;
    }

    @Override
    public Map<String, Object> builMessageUrl(String formId, String mobileFormId, Long billId, Map<String, Object> params) {
        String clientUrl = UrlService.getDomainContextUrl();
        // A null domain URL yields a relative link; a slash is added only when the base lacks one,
        // so "base" and "base/" both give "base/integration/...".
        StringBuilder url = new StringBuilder(clientUrl == null ? "" : clientUrl);
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        // Values go in as they are, e.g. a null billId gives "pkId=null".
        url.append("integration/yzjShareOpen.do?formId=").append(formId)
                .append("&mb_formId=").append(mobileFormId)
                .append("&pkId=").append(billId);
        RequestContext rc = RequestContext.get();
        // accountId is added only when a request context with an account is present.
        if (rc != null && rc.getAccountId() != null) {
            url.append("&accountId=").append(rc.getAccountId());
        }
        if (params != null) {
            // Extra parameters follow the map's iteration order, each written as key=value.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                url.append('&').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", url.toString());
        return result;
    }
}
