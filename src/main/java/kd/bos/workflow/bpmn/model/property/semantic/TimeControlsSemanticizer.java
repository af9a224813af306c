/*
 * Renders a JSON array of time-control entries as display text, one line per entry. convert parses
 * the value with BpmnDiffUtil and reads controltype, duration, timetype and the nested operation
 * object from each entry. It then writes labelled pairs through translate, with getOperationName
 * supplying the operation's name. translate maps the four field keys, the TimeControl before, on
 * and after codes and the hour, day and minute codes to localized labels, and returns other
 * strings unchanged. If no text is built, the input is returned as given.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.engine.WfUtils;

/**
 * kd.bos.workflow.bpmn.model.property.semantic展示转换工具。
 *
 */
public class TimeControlsSemanticizer implements Semanticizer {

	private String path;
	private final static String CONTROL_TYPE = "controltype";
	private final static String DURATION = "duration";
	private final static String TIME_TYPE = "timetype";
	private final static String OPERATION = "operation";
	private final static String NAME = "name";

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public TimeControlsSemanticizer(String path) {
		this.path = path;
	}

	/**
	 * Each entry gives control type label, duration number, unit label and operation name, each
	 * pair ended by a full-width semicolon; entries are separated by newlines, with none after the
	 * last.
	 */
	@Override
	public String convert(String value, String elementType) {
		// 处理成节点
		JsonNode valueNode = BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();

		if (valueNode != null && valueNode.isArray()) {
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while (valueIt.hasNext()) {
				JsonNode auditPointNode = valueIt.next();
				// 节点属性解析
				JsonNode controlTypeNode = auditPointNode.get(CONTROL_TYPE);
				String controlType = null;
				if (controlTypeNode != null) {
					controlType = controlTypeNode.asText();
				}
				JsonNode durationNode = auditPointNode.get(DURATION);
				// Boxed so that a missing duration prints as null rather than 0; note that
				// Jackson's asInt yields 0 for a value that is not numeric.
				Integer duration = null;
				if (durationNode != null) {
					duration = durationNode.asInt();
				}
				JsonNode timeTypeNode = auditPointNode.get(TIME_TYPE);
				String timeType = null;
				if (timeTypeNode != null) {
					timeType = timeTypeNode.asText();
				}
				JsonNode operationNode = auditPointNode.get(OPERATION);
				// Never null: an absent or non-object operation yields an empty string, so that
				// pair reads as the label and colon with nothing after it.
				String operation = this.getOperationName(operationNode);
				
				// The controltype and timetype codes go through translate, so a TimeControl
				// constant shows as its localized label, while duration is printed as a plain
				// number.
				sb.append(translate(CONTROL_TYPE)).append("：").append(translate(controlType)).append("；");
				sb.append(translate(DURATION)).append("：").append(duration).append("；");
				sb.append(translate(TIME_TYPE)).append("：").append(translate(timeType)).append("；");
				sb.append(translate(OPERATION)).append("：").append(operation).append("；");

				// With size 2, index 0 adds a newline and index 1 does not, so the output has no
				// trailing line break.
				if (index++ != size - 1) {
					sb.append("\n");
				}
			}
		}

		String showValue = sb.toString();
		// Falls back to the raw value when the input is not an array or is an empty array.
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}

	/**
	 * Reads only the name field of the operation object, giving an empty string when the operation
	 * is absent, not an object or has no name.
	 */
	private String getOperationName(JsonNode operationNode) {
		String name = "";
		if (operationNode != null && operationNode.isObject()) {
			JsonNode nameNode = operationNode.get(NAME);
			if (nameNode != null) {
				name = nameNode.asText();
			}
		}
		return name;
	}

	@Override
	public String translate(String prop) {
		// A null code comes back as null, which the caller's StringBuilder writes as the text
		// null.
		if (prop == null) {
			return prop;
		}
		// The TimeControl case labels must be compile-time constants for this switch to compile,
		// and they share the switch with the field keys.
		switch (prop) {
			// 控制内容项
			case CONTROL_TYPE:
				return ResManager.loadKDString("控制内容", "TimeControlsSemanticizer_0", "bos-wf-engine", new Object[0]);
			case DURATION:
				return ResManager.loadKDString("时长", "TimeControlsSemanticizer_1", "bos-wf-engine", new Object[0]);
			case TIME_TYPE:
				return ResManager.loadKDString("单位", "TimeControlsSemanticizer_2", "bos-wf-engine", new Object[0]);
			case OPERATION:
				return ResManager.loadKDString("操作", "TimeControlsSemanticizer_3", "bos-wf-engine", new Object[0]);
			case TimeControl.BEFOREDURATION:
				return ResManager.loadKDString("限期之前", "TimeControlsSemanticizer_4", "bos-wf-engine", new Object[0]);
			case TimeControl.ONDURATION:
				return ResManager.loadKDString("限期时", "TimeControlsSemanticizer_5", "bos-wf-engine", new Object[0]);
			case TimeControl.AFTERDURATION:
				return ResManager.loadKDString("限期之后", "TimeControlsSemanticizer_6", "bos-wf-engine", new Object[0]);
			case TimeControl.TIMETYPE_HOUR:
				return ResManager.loadKDString("小时", "TimeControlsSemanticizer_7", "bos-wf-engine", new Object[0]);
			case TimeControl.TIMETYPE_DAY:
				return ResManager.loadKDString("天", "TimeControlsSemanticizer_8", "bos-wf-engine", new Object[0]);
			case TimeControl.TIMETYPE_MINUTE:
				return ResManager.loadKDString("分钟", "TimeControlsSemanticizer_9", "bos-wf-engine", new Object[0]);
			
			default:
				break;
		}
		return prop;
	}
}
