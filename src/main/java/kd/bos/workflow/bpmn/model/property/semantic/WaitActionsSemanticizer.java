/*
 * Describes a wait node's configured actions as one line of localized text. convert parses the
 * JSON and lists the names of the entries in the operations array. It then appends the close
 * event's name and number, its parameters and its condition, which is rendered by
 * ConditionalRuleSemanticizer. Sections are joined with full-width semicolons, and an empty input
 * value gives an empty string rather than the input.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 等待执行操作属性值转换
 *
 */
public class WaitActionsSemanticizer implements Semanticizer {

	/**
	 * Passed on to the ConditionalRuleSemanticizer created for the close event's condition.
	 */
	private String path;

	public WaitActionsSemanticizer(String path) {
		this.path = path;
	}

	@Override
	public String convert(String value, String elementType) {
		if (WfUtils.isEmpty(value))
			return "";

		StringBuilder ret = new StringBuilder();
		JsonNode waitActions = BpmnDiffUtil.getNode(value);
		JsonNode operations = waitActions.get("operations");
		// The instanceof check also rules out a missing field, since null is not an ArrayNode; an
		// empty array writes no operations section at all.
		if (operations instanceof ArrayNode && !operations.isEmpty()) {
			translateOperations((ArrayNode) operations, ret);
		}

		JsonNode closeEvent = waitActions.get("closeEvent");
		if (closeEvent != null && !closeEvent.isEmpty()) {
			translateCloseEvent(elementType, closeEvent, ret);
		}
		return ret.toString();
	}

	private void translateOperations(ArrayNode operations, StringBuilder ret) {
		int size = operations.size();
		ret.append(ResManager.loadKDString("等待执行操作：", "WaitActionsSemanticizer_1", "bos-wf-engine", new Object[0]));
		for (int i = 0; i < size; i += 1) {
			// Names follow the prefix label and are joined by an enumeration comma, so three
			// operations give A、B、C.
			ret.append(operations.get(i).get("name").textValue());
			if (i < size - 1) {
				ret.append("、");
			}
		}
	}

	/**
	 * A full-width semicolon is added first only when operations text is already in ret, so with
	 * no operations the output starts with the event section; the event's name and number fill the
	 * %1$s and %2$s slots of the localized pattern.
	 */
	private void translateCloseEvent(String elementType, JsonNode closeEvent, StringBuilder ret) {
		final String NAME = "name";
		final String NUMBER = "number";
		// 与前面的操作内容用分号隔开
		if (ret.length() > 0)
			ret.append("；");
		ret.append(String.format(
				ResManager.loadKDString("等待执行事件：%1$s(%2$s)", "WaitActionsSemanticizer_2", "bos-wf-engine", new Object[0]),
				closeEvent.get(NAME).textValue(), closeEvent.get(NUMBER).textValue()));

		JsonNode evtParams = closeEvent.get("params");
		if (evtParams instanceof ArrayNode && !evtParams.isEmpty()) {
			ret.append(
					ResManager.loadKDString("； 参数：", "WaitActionsSemanticizer_3", "bos-wf-engine", new Object[0]));
			ArrayNode params = (ArrayNode) evtParams;
			int size = params.size();

			for (int i = 0; i < size; i += 1) {
				JsonNode param = params.get(i);
				// Each parameter is written as its name followed by its number in parentheses.
				ret.append(String.format("%s(%s)", param.get(NAME).textValue(), param.get(NUMBER).textValue()));
				if (i < size - 1) {
					ret.append("、");
				}
			}
		}

		JsonNode condition = closeEvent.get("condition");
		// Any present condition, even an empty one, is converted from its JSON text by a new
		// ConditionalRuleSemanticizer, which receives this path and the element type.
		if (condition != null) {
			ret.append(
					ResManager.loadKDString("； 条件：", "WaitActionsSemanticizer_4", "bos-wf-engine", new Object[0]));
			// 调用条件规则语义解析
			ret.append(new ConditionalRuleSemanticizer(path).convert(condition.toString(), elementType));
		}
	}

	@Override
	public String translate(String prop) {
		return null;
	}

}
