/*
 * Renders a JSON array of extended-button definitions as localized text, one line per button. Each
 * line lists the operation name, button name, button number and display terminal. translate
 * supplies the field labels and turns the display-type code into a readable label.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public class ExtendBtnsSemanticizer implements Semanticizer{
    /**
     * Set by the constructor and the setter and returned by getPath; neither convert nor translate
     * reads it.
     */
    private String path;

    private static final String OPERATIONNAME = "operationName";
    private static final String BTNNAME = "btnName";
    private static final String BTNNUMBER = "btnNumber";
    private static final String DISPLAYTYPE = "displaytype";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ExtendBtnsSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        // A null or non-array parse result leaves the builder empty, so the original value is
        // returned.
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {
                JsonNode extBtnNode = valueIt.next();
                // Each field is read independently; a missing key leaves its variable null, and
                // StringBuilder.append then writes the text "null" in its place.
                JsonNode operationNameNode = extBtnNode.get(OPERATIONNAME);
                String operationName = null;
                if (operationNameNode != null) {
                    operationName = operationNameNode.asText();
                }
                JsonNode btnNameNode = extBtnNode.get(BTNNAME);
                String btnName = null;
                if (btnNameNode != null) {
                    btnName = btnNameNode.asText();
                }
                JsonNode btnNumberNode = extBtnNode.get(BTNNUMBER);
                String btnNumber = null;
                if (btnNumberNode != null) {
                    btnNumber = btnNumberNode.asText();
                }
                JsonNode displayTypeNode = extBtnNode.get(DISPLAYTYPE);
                String displayType = null;
                if (displayTypeNode != null) {
                    displayType = displayTypeNode.asText();
                }
                // Only the display type's value goes through translate ("all", "pc" and "mobile"
                // get labels); the other three values are appended raw. Every pair, including the
                // last, ends with "；".
                sb.append(translate(OPERATIONNAME)).append("：").append(operationName).append("；")
                        .append(translate(BTNNAME)).append("：").append(btnName).append("；")
                        .append(translate(BTNNUMBER)).append("：").append(btnNumber).append("；")
                        .append(translate(DISPLAYTYPE)).append("：")
                        .append(translate(displayType)).append("；");
                // index is advanced for every element, so with two buttons a single newline
                // separates them and none follows the last.
                if (index++ != size - 1) {
                    sb.append("\n");
                }
            }
        }
        String showValue = sb.toString();
        // An empty array produces an empty builder, which falls back to the original value.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // A null code yields null; any unrecognized key is returned unchanged by the default
        // branch.
        if (prop == null) {
            return null;
        }
        switch (prop) {
            case OPERATIONNAME:
                return ResManager.loadKDString("操作", "ExtendBtnsSemanticizer_0", "bos-wf-engine", new Object[0]);
            case BTNNAME:
                return ResManager.loadKDString("按钮名称", "ExtendBtnsSemanticizer_1", "bos-wf-engine", new Object[0]);
            case BTNNUMBER:
                return ResManager.loadKDString("按钮编码", "ExtendBtnsSemanticizer_2", "bos-wf-engine", new Object[0]);
            case DISPLAYTYPE:
                return ResManager.loadKDString("展现终端", "ExtendBtnsSemanticizer_3", "bos-wf-engine", new Object[0]);
            case "all":
                return ResManager.loadKDString("PC端与移动端", "ExtendBtnsSemanticizer_4", "bos-wf-engine");
            case "pc":
                return ResManager.loadKDString("仅PC端", "ExtendBtnsSemanticizer_5", "bos-wf-engine");
            case "mobile":
                return ResManager.loadKDString("仅移动端", "ExtendBtnsSemanticizer_6", "bos-wf-engine");
            default:
                return prop;
        }
    }
}
