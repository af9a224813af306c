/*
 * Renders a JSON array of RPA process parameters as readable text, one line per parameter. convert
 * parses the value and walks each object's fields. It uses translate to turn known keys into
 * localized labels and drops keys that have no label. Each field value is formatted through
 * getFieldStringValue.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public class RPAProcParamsSemanticizer implements Semanticizer{

    /**
     * The path argument is not stored, so output depends only on the value passed to convert.
     */
    public RPAProcParamsSemanticizer(String path) {

    }

    @Override
    public String convert(String value, String attributeName) {
        StringBuilder ret = new StringBuilder();
        // Empty input gives an empty string without any parsing.
        if (WfUtils.isEmpty(value)) {
            return ret.toString();
        }
        JsonNode jsonNode = BpmnDiffUtil.getNode(value);
        // An empty array or a node that is not an array also yields an empty string.
        if (!jsonNode.isEmpty() && jsonNode instanceof ArrayNode) {
            ArrayNode params = (ArrayNode)jsonNode;
            int size = params.size();
            for (int i = 0; i < size; i++) {
                // Each array element must be a JSON object for this cast to succeed.
                ObjectNode param = (ObjectNode)params.get(i);
                 Iterator<Map.Entry<String, JsonNode>> fields = param.fields();
                 while (fields.hasNext()) {
                     Map.Entry<String, JsonNode> field = fields.next();
                     JsonNode fieldValue = field.getValue();
                     String key = translate(field.getKey());
                     // translate returns an empty string for keys outside its list, so such fields
                     // are left out; for example an "id" field never appears.
                     if ("".equals(key)) {
                         continue;
                     }
                     // Example: {"name":"a","required":true} becomes the name label, a full-width
                     // colon, a, a full-width semicolon, then the required label, a colon, the
                     // localized yes and a semicolon.
                     ret.append(String.format("%s：%s；", key, getFieldStringValue(fieldValue)));
                 }
                 // Newlines go only between parameters, so two parameters give two lines and no
                 // trailing newline.
                 if (i < size - 1) {
                     ret.append("\n");
                 }
            }
            return ret.toString();
        }
        return ret.toString();
    }
    private String getFieldStringValue(JsonNode fieldValue) {
        String val = "";
        // A boolean becomes the localized yes or no label, and every other node goes through
        // textValue.
        if (fieldValue instanceof BooleanNode) {
            val = fieldValue.booleanValue() ? ResManager.loadKDString("是", "RPAProcParamsSemanticizer_1", "bos-wf-engine") : ResManager.loadKDString("否", "RPAProcParamsSemanticizer_2", "bos-wf-engine");
        }else {
            val = fieldValue != null ? fieldValue.textValue(): "";
        }
        return val;
    }

    @Override
    public String translate(String prop) {
        // Only these six keys get a label, and every other key gets the empty string that convert
        // skips.
        switch (prop) {
            case "name":
                return ResManager.loadKDString("名称", "RPAProcParamsSemanticizer_3", "bos-wf-engine");

            case "desc":
                return ResManager.loadKDString("描述", "RPAProcParamsSemanticizer_4", "bos-wf-engine");

            case "type":
                return ResManager.loadKDString("参数类型", "RPAProcParamsSemanticizer_5", "bos-wf-engine");

            case "required":
                return ResManager.loadKDString("是否必填", "RPAProcParamsSemanticizer_6", "bos-wf-engine");
            case "constant":
                return ResManager.loadKDString("常量", "RPAProcParamsSemanticizer_7", "bos-wf-engine");

            case "exprtext":
                return ResManager.loadKDString("表达式", "RPAProcParamsSemanticizer_8", "bos-wf-engine");

            default:
                return "";
        }
    }
}
