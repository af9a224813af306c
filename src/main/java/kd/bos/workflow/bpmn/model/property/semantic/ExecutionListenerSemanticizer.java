/*
 * Turns a JSON array of execution-listener entries into readable, localized text, one line per
 * entry, for showing a listener property. convert parses the value, picks each entry's event (or
 * its operation, when present) and its implementation, and builds each part of the line through
 * translate. translate maps property names, event codes and implementation types to localized
 * labels. Any other code is returned as it stands. When nothing could be formatted, convert
 * returns the raw value instead.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

public class ExecutionListenerSemanticizer implements Semanticizer {

    /**
     * Set by the constructor and the setter and returned by getPath; convert and translate do not
     * read it.
     */
    private String path;
    /**
     * These constants serve both as the JSON keys read from each listener entry and as keys that
     * translate maps to labels.
     */
    private static final String EVENT = "event";
    private static final String IMPLEMENTATION = "implementation";
    private static final String OPERATION = "operation";
    private static final String PLUGINPARAMS = "pluginParams";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ExecutionListenerSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // The value should hold a JSON array of listener entries; when getNode returns null or a
        // non-array node, nothing is appended and the original value is returned at the end.
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            // size and index together decide whether a newline separator follows a formatted
            // entry.
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {
                JsonNode exlistenerNode = valueIt.next();
                JsonNode operationNode = exlistenerNode.get(OPERATION);
                JsonNode eventNode = exlistenerNode.get(EVENT);
                JsonNode implementationNode = exlistenerNode.get(IMPLEMENTATION);
                // An entry missing either event or implementation is skipped entirely, and index
                // is not advanced for it.
                if (eventNode != null && implementationNode != null) {
                    // operation takes priority over event: for
                    // {"event":"start","operation":"submit","implementation":"x"},
                    // translate("submit") falls to the default and shows "submit"; without
                    // operation, translate("start") yields the process-start label.
                    String event = operationNode == null ? eventNode.asText() : operationNode.asText();
                    String implementation = implementationNode.asText();
                    sb.append(translate(EVENT)).append("：")
                            .append(translate(event)).append("；");
                    sb.append(translate(IMPLEMENTATION)).append("：")
                            .append(ExternalInterfaceUtil.getFormattedShowValue(implementation));
                    String params = ExternalInterfaceUtil.getExtItfParams(implementation);
                    // The plugin-parameters segment is added only when getExtItfParams returns a
                    // non-empty string.
                    if (WfUtils.isNotEmpty(params)) {
                        sb.append("；").append(translate(PLUGINPARAMS)).append("：").append(params);
                    }
                    // index is compared before it is incremented; with three formatted entries,
                    // the newline follows the first two (index 0 and 1, against size - 1 = 2).
                    if (index++ != size - 1) {
                        sb.append("\n");
                    }
                }
            }
        }
        String showValue = sb.toString();
        // An empty builder means no entry qualified, so the caller sees the raw value instead of
        // an empty string.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // A null or empty prop yields null rather than a label.
        if (WfUtils.isEmpty(prop)) {
            return null;
        }
        // Each known key is resolved with loadKDString(default text, resource key, resource
        // project). The keys cover the property names, the event codes and the implementation
        // types "class" and "script". The default branch returns unknown codes unchanged.
        switch (prop) {
            case EVENT:
                return ResManager.loadKDString("执行时机", "ExecutionListenerSemanticizer_0",
                        "bos-wf-engine", new Object[0]);
            case IMPLEMENTATION:
                return ResManager.loadKDString("外部接口", "ExecutionListenerSemanticizer_1",
                        "bos-wf-engine", new Object[0]);
            case "implementationType":
                return ResManager.loadKDString("类型", "ExecutionListenerSemanticizer_2",
                        "bos-wf-engine", new Object[0]);
            case "start":
                return ResManager.loadKDString("流程实例启动时", "ExecutionListenerSemanticizer_3",
                        "bos-wf-engine", new Object[0]);
            case "end":
                return ResManager.loadKDString("流程实例完成时", "ExecutionListenerSemanticizer_4",
                        "bos-wf-engine", new Object[0]);
            case "terminate":
                return ResManager.loadKDString("流程实例终止时", "ExecutionListenerSemanticizer_5",
                        "bos-wf-engine", new Object[0]);
            case "node_audit_start":
                return ResManager.loadKDString("所有审批节点进入时",
                        "ExecutionListenerSemanticizer_6", "bos-wf-engine", new Object[0]);
            case "node_audit_end":
                return ResManager.loadKDString("所有审批节点离开时",
                        "ExecutionListenerSemanticizer_7", "bos-wf-engine", new Object[0]);
            case "withdraw_audited_proc":
                return ResManager.loadKDString("整单撤回时", "ExecutionListenerSemanticizer_8",
                        "bos-wf-engine", new Object[0]);
            case "calculate_participant":
                return ResManager.loadKDString("计算任务参与人时",
                        "ExecutionListenerSemanticizer_17", "bos-wf-engine", new Object[0]);
            case "process_restart":
                return ResManager.loadKDString("流程驳回重新提交", "ExecutionListenerSemanticizer_18",
                        "bos-wf-engine", new Object[0]);
            case "normal":
                return ResManager.loadKDString("正常进入时", "ExecutionListenerSemanticizer_9",
                        "bos-wf-engine", new Object[0]);
            case "reject":
                return ResManager.loadKDString("驳回进入时", "ExecutionListenerSemanticizer_10",
                        "bos-wf-engine", new Object[0]);
            case "jump":
                return ResManager.loadKDString("跳转进入时", "ExecutionListenerSemanticizer_11",
                        "bos-wf-engine", new Object[0]);
            case "approverModify":
                return ResManager.loadKDString("处理人改变之后",
                        "ExecutionListenerSemanticizer_15", "bos-wf-engine", new Object[0]);
            case OPERATION:
                return ResManager.loadKDString("操作", "ExecutionListenerSemanticizer_12",
                        "bos-wf-engine", new Object[0]);
            case "class":
                return ResManager.loadKDString("Java插件", "ExecutionListenerSemanticizer_13",
                        "bos-wf-engine", new Object[0]);
            case "script":
                return ResManager.loadKDString("脚本", "ExecutionListenerSemanticizer_14",
                        "bos-wf-engine", new Object[0]);
            case PLUGINPARAMS:
                return ResManager.loadKDString("插件参数", "ExecutionListenerSemanticizer_16",
                        "bos-wf-engine", new Object[0]);
            default:
                return prop;
        }
    }
}
