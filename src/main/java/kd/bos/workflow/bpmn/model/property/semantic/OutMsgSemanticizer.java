/*
 * Turns a JSON array of outgoing message settings into readable text, with one line per message.
 * convert parses the value and reads each message's send timing, rule expression, channels, on
 * switch, content, receivers and link. It builds a label and value row for each message. Labels
 * and known values go through translate, the channel list goes through translateNotifyType and the
 * injected channel map, and receivers go through resolveReceiver. When the parsed value is not an
 * array, or the array is empty, the original string is returned unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class OutMsgSemanticizer implements Semanticizer {

    private String path;

    /**
     * Maps a channel key, meaning one token of the comma-separated notify type, to its display
     * text. It is set only by the constructor and read only by translateNotifyType, which
     * dereferences it for every non-blank token.
     */
    private Map<String, String> channelMap = null;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public OutMsgSemanticizer(String path, Map<String, String> channelMap) {
        this.path = path;
        this.channelMap = channelMap;
    }

    @Override
    public String convert(String value, String elementType) {
        // Any result other than an array, including a null node, skips the loop and leaves sb
        // empty, so the raw value is returned at the end.
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            // size and index only control the newline between messages, so none trails the last
            // one: for three messages, a newline follows the first and the second only.
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {

                JsonNode msgNode = valueIt.next();

                JsonNode sendevtNode = msgNode.get(SENDEVT);
                String sendevt = null;
                if (sendevtNode != null) {
                    sendevt = sendevtNode.asText();
                }

                JsonNode ruleNode = msgNode.get(RULE);
                String ruleExpression = null;
                // The rule text is the nested expression field. If either the rule or its
                // expression is missing, ruleExpression stays null, and StringBuilder writes it as
                // the text "null".
                if (ruleNode != null && ruleNode.get(EXPRESSION) != null) {
                    ruleExpression = ruleNode.get(EXPRESSION).asText();
                }

                JsonNode notifyTypeNode = msgNode.get(NOTIFYTYPE);
                String notifyType = null;
                if (notifyTypeNode != null) {
                    notifyType = notifyTypeNode.asText();
                }

                JsonNode notifyNode = msgNode.get(NOTIFY);
                String notify = null;
                if (notifyNode != null) {
                    notify = notifyNode.asText();
                }

                JsonNode contentNode = msgNode.get(CONTENT);
                String content = null;
                if (contentNode != null) {
                    content = contentNode.asText();
                }

                JsonNode receiverNode = msgNode.get(RECEIVER);
                String receivers = resolveReceiver(receiverNode);

                JsonNode msgUrlNode = msgNode.get(MSGURL);
                String msgUrl = null;
                if (msgUrlNode != null) {
                    msgUrl = msgUrlNode.asText();
                }

                // Each message is written in a fixed order of label, full-width colon, value and
                // full-width semicolon. sendevt and notify go through translate, so keys such as
                // "end" or the decision numbers become display text. The rule, content and link
                // are written raw, and any missing field shows as "null".
                sb.append(translate(SENDEVT)).append("：").append(translate(sendevt)).append("；")
                        .append(translate(RULE)).append("：").append(ruleExpression).append("；")
                        .append(translate(NOTIFYTYPE)).append("：").append(translateNotifyType(notifyType))
                        .append("；")
                        .append(translate(NOTIFY)).append("：").append(translate(notify)).append("；")
                        .append(translate(CONTENT)).append("：").append(content).append("；")
                        .append(translate(RECEIVER)).append("：").append(receivers).append("；")
                        .append(translate(MSGURL)).append("：").append(msgUrl).append("；");
                // The post-increment compares the old index: with size 2, the first pass compares
                // 0 with 1 and adds a newline, and the second compares 1 with 1 and adds none.
                if (index++ != size - 1) {
                    sb.append("\n");
                }

            }

        }

        final String showValue = sb.toString();
        // An empty builder, from a null or non-array node or an empty array, falls back to the raw
        // input so that the diff view still shows something.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    /**
     * Splits on commas, trims each token, skips blank tokens and looks each one up in channelMap.
     * A token missing from the map appends "null". Whether a comma follows depends on the position
     * in the raw split array, so for "a,b, " the blank last token is skipped after b has already
     * taken a comma.
     */
    private String translateNotifyType(String notifyType) {
        // notifyType是逗号分割的值 如:yunzhijia,dingding
        if (notifyType == null) {
            // Null passes through, and convert then appends it as the text "null".
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] types = notifyType.split(",");
        for (int i = 0; i < types.length; i++) {
            String type = types[i].trim();
            if (!"".equals(type)) {
                sb.append(this.channelMap.get(type));
                if (i < types.length - 1) {
                    sb.append(",");
                }
            }
        }

        return sb.toString();
    }

    private static final String SENDEVT = "sendevt";
    private static final String RULE = "rule";
    private static final String EXPRESSION = "expression";

    private static final String NOTIFYTYPE = "notifytype";
    private static final String NOTIFY = "notify";

    private static final String CONTENT = "content";
    private static final String RECEIVER = "receiver";
    private static final String MSGURL = "msgurl";

    /**
     * For each non-null element of a receiver array, appends the type prefix from
     * ParticipantHelper.receiverPrefix, the participant text and a full-width semicolon. A missing
     * or non-array node yields an empty string.
     */
    private String resolveReceiver(JsonNode receiversNode) {
        StringBuilder sb = new StringBuilder();
        if (receiversNode != null && receiversNode.isArray()) {
            Iterator<JsonNode> receiversIt = receiversNode.iterator();
            while (receiversIt.hasNext()) {
                JsonNode receiverNode = receiversIt.next();
                if (receiverNode != null) {
                    JsonNode typeNode = receiverNode.get("type");
                    String type = null;
                    if (typeNode != null) {
                        type = typeNode.asText();
                    }
                    String prefix = ParticipantHelper.receiverPrefix(type);

                    // The receiver object is converted to a plain Map because getTextFromParams
                    // reads its parameters from a map. A new mapper is built for every receiver.
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> valueMap = mapper.convertValue(receiverNode, Map.class);
                    String participant = ParticipantHelper.getTextFromParams(valueMap);
                    sb.append(prefix).append(participant).append("；");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Maps field keys to localized labels, and certain value keys to localized text: the "end"
     * timing, the consent and reject decision numbers, and two channel keys. The first argument of
     * each call is the default text for the resource key. Null returns null, and any other string
     * comes back unchanged.
     */
    @Override
    public String translate(String prop) {
        if (prop == null) {
            return null;
        }

        switch (prop) {
            case SENDEVT:
                return ResManager.loadKDString("发送时机", "OutMsgSemanticizer_0", "bos-wf-engine");
            case RULE:
                return ResManager.loadKDString("条件", "OutMsgSemanticizer_1", "bos-wf-engine");
            case NOTIFYTYPE:
                return ResManager.loadKDString("渠道", "OutMsgSemanticizer_2", "bos-wf-engine");
            case NOTIFY:
                return ResManager.loadKDString("开启", "OutMsgSemanticizer_3", "bos-wf-engine");
            case CONTENT:
                return ResManager.loadKDString("内容", "OutMsgSemanticizer_4", "bos-wf-engine");
            case RECEIVER:
                return ResManager.loadKDString("消息接收人", "OutMsgSemanticizer_5", "bos-wf-engine");
            case MSGURL:
                return ResManager.loadKDString("发送链接", "OutMsgSemanticizer_6", "bos-wf-engine");

            case "end":
                return ResManager.loadKDString("离开节点时", "OutMsgSemanticizer_7", "bos-wf-engine");

            // The WfConstanst values serve as case labels, so they must stay compile-time constant
            // strings that differ from every other label in this switch.
            case WfConstanst.DECISION_NUMBER_CONSENT:
                return ResManager.loadKDString("同意", "OutMsgSemanticizer_8", "bos-wf-engine");// 同意
            case WfConstanst.DECISION_NUMBER_REJECT:
                return ResManager.loadKDString("驳回", "OutMsgSemanticizer_9", "bos-wf-engine");// 驳回
            case "yunzhijia":
                return ResManager.loadKDString("云之家", "OutMsgSemanticizer_10", "bos-wf-engine");
            case "dingding":
                return ResManager.loadKDString("钉钉", "OutMsgSemanticizer_11", "bos-wf-engine");

            default:
                return prop;
        }
    }
}
