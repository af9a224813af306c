/*
 * Renders a JSON array of input-parameter definitions as localized text, one line per parameter.
 * Each line lists the name, number, value and description. translate supplies only the field
 * labels; the field values are shown exactly as stored.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public class InParametersSemanticizer implements Semanticizer {
    private String path;
    private static final String PARAMNAME = "paramname";
    private static final String PARAMNUMBER = "paramnumber";
    private static final String PARAMVALUE = "paramvalue";
    private static final String DESC = "desc";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InParametersSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // A null or non-array parse result leaves the builder empty, so the original value comes
        // back unchanged.
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {
                JsonNode inParamNode = valueIt.next();
                // Each of the four keys is optional; a missing key leaves its variable null, and
                // append writes that as the text "null".
                JsonNode nameNode = inParamNode.get(PARAMNAME);
                String name = null;
                if (nameNode != null) {
                    name = nameNode.asText();
                }
                JsonNode numberNode = inParamNode.get(PARAMNUMBER);
                String number = null;
                if (numberNode != null) {
                    number = numberNode.asText();
                }
                JsonNode valNode = inParamNode.get(PARAMVALUE);
                String val = null;
                if (valNode != null) {
                    val = valNode.asText();
                }
                JsonNode descNode = inParamNode.get(DESC);
                String desc = null;
                if (descNode != null) {
                    desc = descNode.asText();
                }
                // For {"paramname":"A","paramnumber":"a1","paramvalue":"5","desc":"d"}, the line
                // is the name label and "A", the number label and "a1", the value label and "5",
                // then the description label and "d". Each pair ends with "；".
                sb.append(translate(PARAMNAME)).append("：").append(name).append("；")
                        .append(translate(PARAMNUMBER)).append("：").append(number).append("；")
                        .append(translate(PARAMVALUE)).append("：").append(val).append("；")
                        .append(translate(DESC)).append("：").append(desc).append("；");
                // index advances for every element, so N parameters produce N - 1 newline
                // separators and none after the last.
                if (index++ != size - 1) {
                    sb.append("\n");
                }
            }
        }
        String showValue = sb.toString();
        // An empty array falls back to the original value rather than returning an empty string.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // Only null is checked; an empty string reaches the switch and is returned unchanged by
        // the default branch.
        if (prop == null) {
            return null;
        }
        switch (prop) {
            case PARAMNAME:
                return ResManager.loadKDString("名称", "InParametersSemanticizer_0", "bos-wf-engine", new Object[0]);
            case PARAMNUMBER:
                return ResManager.loadKDString("编码", "InParametersSemanticizer_1", "bos-wf-engine", new Object[0]);
            case PARAMVALUE:
                return ResManager.loadKDString("值", "InParametersSemanticizer_2", "bos-wf-engine", new Object[0]);
            case DESC:
                return ResManager.loadKDString("描述", "InParametersSemanticizer_3", "bos-wf-engine", new Object[0]);
            default:
                return prop;
        }
    }
}
