/*
 * Converts a notification-task node in both directions, on top of the generic node conversion.
 * Toward the workflow model it stores phones and emails in extData, then builds a single inbound
 * message sent at "start", whose receivers come from the no-code receiver object. That raw object
 * is also saved in extData so the reverse conversion can return it unchanged. The reverse
 * conversion reads back only the first inbound message, and the stencil type and template id are
 * fixed.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 无代码消息通知节点json转换器
 *
 */
public class NoCodeNotifyTaskJsonConverter extends NoCodeNodeJsonConverter {

    private static final String PHONES = "phones";
    private static final String EMAILS = "emails";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);

        JSONObject properties = workflowJson.getJSONObject("properties");
        String phones = noCodeJson.getString(PHONES);
        // Phones and emails live only in extData, as "noCode_phones" and "noCode_emails", and are
        // written even when absent.
        setNoCodePropertyValue(properties, PHONES, phones);
        String emails = noCodeJson.getString(EMAILS);
        setNoCodePropertyValue(properties, EMAILS, emails);

        // 消息通知
        JSONArray inMsgs = new JSONArray();
        inMsgs.add(createInMsgJson(noCodeJson, properties));
        // This one-entry list is put under inMsg, overwriting any earlier value there.
        properties.put(KEY_INMSG, inMsgs);
        return workflowJson;
    }

    private JSONObject createInMsgJson(JSONObject noCodeJson, JSONObject properties) {
        JSONObject inMsg = super.createInMsgJson(noCodeJson, NoCodeConverterConstants.PROPERTY_CONTENT, "start");

        // 接收者
        Object noCodeReceiver = noCodeJson.get(KEY_MSG_RECEIVER);
        if (noCodeReceiver != null) {
            // The raw receiver is saved before conversion, so getNoCodeParticipant returns it as
            // is instead of rebuilding it from the participant list.
            setNoCodePropertyValue(properties, KEY_PROPERTY_INMSG_RECEIVER, noCodeReceiver);
            JSONArray participants = createParticipantJson(noCodeReceiver, KEY_PROPERTY_INMSG_RECEIVER);
            inMsg.put(KEY_MSG_RECEIVER, participants);
        }
        return inMsg;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);

        JSONObject properties = workflowJson.getJSONObject("properties");

        JSONArray inMsg = properties.getJSONArray(KEY_INMSG);
        if (inMsg == null || inMsg.isEmpty()) {
            // Without an inbound message, phones, emails, content, notify type and receivers are
            // all left out of the result.
            return noCodeJson;
        }

        String phones = (String)getNoCodePropertyValue(properties, PHONES);
        noCodeJson.put(PHONES, phones);
        String emails = (String)getNoCodePropertyValue(properties, EMAILS);
        noCodeJson.put(EMAILS, emails);

        // Only the first inbound message is read.
        JSONObject item = inMsg.getJSONObject(0);

        String content = item.getString(getOriginalContentKey(KEY_MSG_CONTENT));
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_CONTENT, content);

        String notifyType = item.getString(KEY_MSG_NOTIFYTYPE);
        noCodeJson.put(KEY_MSG_NOTIFYTYPE, notifyType);

        // 接收者
        JSONArray receivers = item.getJSONArray(KEY_MSG_RECEIVER);
        Object noCodeReceivers = getNoCodeParticipant(receivers, KEY_PROPERTY_INMSG_RECEIVER, properties);
        noCodeJson.put(KEY_MSG_RECEIVER, noCodeReceivers);

        return noCodeJson;
    }

    @Override
    protected String getStencilType(String type) {
        // The type argument is ignored; every node handled here becomes a NotifyTask.
        return "NotifyTask";
    }

    @Override
    protected Long getTemplateId() {
        return NoCodeConverterConstants.TEMPLATEID_NOCODENOTIFYTASK;
    }

}
