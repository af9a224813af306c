/*
 * Formats a flow-record formatter setting, a JSON object with a type and a value, as one localized
 * "type; value" line. Text that ModelModifyLogUtils.isJsonStr rejects is returned unchanged.
 * translate labels the two fields and the known type codes.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class FlowRecordFormatterSemanticizer implements Semanticizer {
    private String path;
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String NUMBER = "number";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public FlowRecordFormatterSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // Non-JSON text is returned before any parsing, so plain values pass straight through.
        if (!ModelModifyLogUtils.isJsonStr(value)) {
            return value;
        }
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        // The type key is optional; without it, type stays null.
        JsonNode typeNode = valueNode.get(TYPE);
        String type = null;
        if (typeNode != null) {
            type = typeNode.asText();
        }
        JsonNode valNode = valueNode.get(VALUE);
        String val = null;
        if (valNode != null) {
            // An object value contributes only its "number" field.
            // {"type":"class","value":{"number":"p01"}} gives the type label, the Java-plugin
            // label, then the value label and "p01", each pair ending in "；". A scalar value
            // contributes its own text.
            if (valNode.isObject()) {
                JsonNode numberNode = valNode.get(NUMBER);
                if (numberNode != null) {
                    val = numberNode.asText();
                }
            } else {
                val = valNode.asText();
            }
        }
        // A missing type reaches translate as null, which returns null, so the text "null" is
        // appended after the type label.
        sb.append(translate(TYPE)).append("：").append(translate(type)).append("；")
                .append(translate(VALUE)).append("：").append(val).append("；");
        String showValue = sb.toString();
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // Both null and empty strings yield null here, unlike the plain null check in some sibling
        // translators.
        if (WfUtils.isEmpty(prop)) {
            return null;
        }
        switch (prop) {
            case TYPE:
                return ResManager.loadKDString("类型", "FlowRecordFormatterSemanticizer_0", "bos-wf-engine",
                        new Object[0]);
            case VALUE:
                return ResManager.loadKDString("值", "FlowRecordFormatterSemanticizer_1", "bos-wf-engine",
                        new Object[0]);
            case "operation":
                return ResManager.loadKDString("操作", "FlowRecordFormatterSemanticizer_2", "bos-wf-engine",
                        new Object[0]);
            case "class":
                return ResManager.loadKDString("Java插件", "FlowRecordFormatterSemanticizer_3", "bos-wf-engine",
                        new Object[0]);
            case "script":
                return ResManager.loadKDString("脚本", "FlowRecordFormatterSemanticizer_4", "bos-wf-engine",
                        new Object[0]);
            default:
                return prop;
        }
    }
}
