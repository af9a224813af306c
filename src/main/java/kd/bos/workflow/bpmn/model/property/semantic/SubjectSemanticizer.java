/*
 * Turns a JSON array of subject settings into display text, one line per element. convert parses
 * the value with BpmnDiffUtil and reads the timing, rule, type and customSubject fields of each
 * element. It then writes label and value pairs, with the labels taken from translate and the rule
 * text from ModelModifyLogUtils.getRuleExpression. translate also maps the timing codes normal,
 * reject and coordinate to localized wording and returns any other string unchanged. When nothing
 * is built, convert returns the input string as given.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

/**
 * kd.bos.workflow.bpmn.model.property.semantic展示转换工具。
 */
public class SubjectSemanticizer implements Semanticizer {

	/**
	 * Set by the constructor and the setter; neither convert nor translate reads it.
	 */
	private String path;
	private final static String TIMING = "timing";
	private final static String RULE = "rule";
	private final static String TYPE = "type";
	private final static String CUSTOMSUBJECT = "customSubject";

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SubjectSemanticizer(String path) {
		this.path = path;
	}

	/**
	 * Each element yields four pairs, each written as label, full-width colon, value and
	 * full-width semicolon, and elements are joined by newlines, so a three-element array gives
	 * three lines.
	 */
	@Override
	public String convert(String value, String elementType) {
		// 处理成节点
		JsonNode valueNode = BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();

		// A null node or a non-array such as a single JSON object builds nothing, which makes the
		// method return the raw value at the end.
		if (valueNode != null && valueNode.isArray()) {
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while (valueIt.hasNext()) {
				JsonNode auditPointNode = valueIt.next();
				// 时机语义解析
				JsonNode timingNode = auditPointNode.get(TIMING);
				String timing = null;
				if (timingNode != null) {
					timing = timingNode.asText();
				}
				// 触发规则语义解析
				JsonNode ruleNode = auditPointNode.get(RULE);
				// The node is handed over as is, and it is null when the element has no rule
				// field.
				String ruleExpression = ModelModifyLogUtils.getRuleExpression(ruleNode);

				// 类型语义解析
				JsonNode typeNode = auditPointNode.get(TYPE);
				String type = null;
				if (typeNode != null) {
					type = typeNode.asText();
				}
				// 内容语义解析
				JsonNode customSubjectNode = auditPointNode.get(CUSTOMSUBJECT);
				String customSubject = null;
				if (customSubjectNode != null) {
					customSubject = customSubjectNode.asText();
				}
				// Only timing and the four labels go through translate; type and customSubject are
				// shown as stored, and StringBuilder writes an absent field as the text null.
				sb.append(translate(TIMING)).append("：").append(translate(timing)).append("；");
				sb.append(translate(RULE)).append("：").append(ruleExpression).append("；");
				sb.append(translate(TYPE)).append("：").append(type).append("；");
				sb.append(translate(CUSTOMSUBJECT)).append("：").append(customSubject).append("；");
				// Post-increment compares the position before advancing, so a newline follows
				// every element except the last: with size 3 it is added after indexes 0 and 1.
				if (index++ != size - 1) {
					sb.append("\n");
				}
			}
		}

		String showValue = sb.toString();
		// An empty array also leaves the builder empty, so the original JSON text is returned
		// instead of a blank.
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}

	@Override
	public String translate(String prop) {
		if (prop == null) {
			return null;
		}
		// Property keys and timing codes share one case-sensitive switch, and any unmatched string
		// falls through to be returned unchanged.
		switch (prop) {
		// 属性名称
			case TIMING:
				return ResManager.loadKDString("时机", "SubjectSemanticizer_0", "bos-wf-engine", new Object[0]);
			case RULE:
				return ResManager.loadKDString("条件", "SubjectSemanticizer_1", "bos-wf-engine", new Object[0]);
			case TYPE:
				return ResManager.loadKDString("类型", "SubjectSemanticizer_2", "bos-wf-engine", new Object[0]);
			case CUSTOMSUBJECT:
				return ResManager.loadKDString("内容", "SubjectSemanticizer_3", "bos-wf-engine", new Object[0]);
			// 时机
			case "normal":
				return ResManager.loadKDString("正常进入时", "SubjectSemanticizer_4", "bos-wf-engine", new Object[0]);
			case "reject":
				return ResManager.loadKDString("驳回进入时", "SubjectSemanticizer_5", "bos-wf-engine", new Object[0]);
			case "coordinate":
				return ResManager.loadKDString("发起协办时", "SubjectSemanticizer_6", "bos-wf-engine", new Object[0]);
			default:
				break;
		}
		return prop;

	}
}
