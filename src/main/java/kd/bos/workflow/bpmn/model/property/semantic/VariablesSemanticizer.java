/*
 * Formats a JSON array of variable definitions as display text, one line per variable. convert
 * parses the value with BpmnDiffUtil, reads name, description, defaultvalue and type from each
 * element, and writes each one as a localized label followed by its value. Only the type value is
 * itself translated, mapping string, date, number, boolean and collection to localized type names.
 * When no text results, the original value string is returned.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * kd.bos.workflow.bpmn.model.property.semantic展示转换工具。
 *
 */
public class VariablesSemanticizer implements Semanticizer {

	private String path;
	private final static String NAME = "name";
	private final static String DESCRIPTION = "description";
	private final static String DEFAULTVALUE = "defaultvalue";
	private final static String TYPE = "type";

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public VariablesSemanticizer(String path) {
		this.path = path;
	}

	/**
	 * Each variable gives one line of four label and value pairs; a variable that has only a name
	 * still lists all four, and the absent ones appear as the text null.
	 */
	@Override
	public String convert(String value, String elementType) {
		// 处理成节点
		JsonNode valueNode = BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();

		// Anything other than a parsed array, including a single variable object, is not expanded
		// and ends up returned verbatim.
		if (valueNode != null && valueNode.isArray()) {
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while (valueIt.hasNext()) {
				JsonNode varNode = valueIt.next();
				// 名称语义解析
				JsonNode nameNode = varNode.get(NAME);
				String name = null;
				if (nameNode != null) {
					name = nameNode.asText();
				}
				// 描述语义解析
				JsonNode descNode = varNode.get(DESCRIPTION);
				String desc = null;
				if (descNode != null) {
					desc = descNode.asText();
				}
				// 默认值语义解析
				JsonNode defValNode = varNode.get(DEFAULTVALUE);
				String defVal = null;
				if (defValNode != null) {
					// asText also renders non-text nodes, so a numeric default of 5 shows as 5.
					defVal = defValNode.asText();
				}
				// 类型语义解析
				JsonNode typeNode = varNode.get(TYPE);
				String type = null;
				if (typeNode != null) {
					type = typeNode.asText();
				}
				sb.append(translate(NAME)).append("：").append(name).append("；");
				sb.append(translate(DESCRIPTION)).append("：").append(desc).append("；");
				sb.append(translate(DEFAULTVALUE)).append("：").append(defVal).append("；");
				// The type code goes through translate, so number becomes the localized number
				// label, while an unknown type code is shown as stored.
				sb.append(translate(TYPE)).append("：").append(translate(type)).append("；");

				// The newline goes between variables only and never after the last one.
				if (index++ != size - 1) {
					sb.append("\n");
				}
			}
		}

		String showValue = sb.toString();
		// WfUtils.isEmpty decides the fallback; an empty array leaves the builder empty, so the
		// input comes back unchanged.
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}

	@Override
	public String translate(String prop) {
		if (prop == null) {
			return null;
		}
		switch (prop) {
		case NAME:
			return ResManager.loadKDString("名称", "VariablesSemanticizer_0", "bos-wf-engine", new Object[0]);
		case DESCRIPTION:
			return ResManager.loadKDString("描述", "VariablesSemanticizer_1", "bos-wf-engine", new Object[0]);
		case DEFAULTVALUE:
			return ResManager.loadKDString("默认值", "VariablesSemanticizer_2", "bos-wf-engine", new Object[0]);
		case TYPE:
			return ResManager.loadKDString("类型", "VariablesSemanticizer_3", "bos-wf-engine", new Object[0]);
		case "string":
			return ResManager.loadKDString("文本", "VariablesSemanticizer_4", "bos-wf-engine", new Object[0]);
		case "date":
			return ResManager.loadKDString("日期", "VariablesSemanticizer_5", "bos-wf-engine", new Object[0]);
		case "number":
			return ResManager.loadKDString("数字", "VariablesSemanticizer_6", "bos-wf-engine", new Object[0]);
		case "boolean":
			return ResManager.loadKDString("布尔", "VariablesSemanticizer_7", "bos-wf-engine", new Object[0]);
		case "collection":
			return ResManager.loadKDString("集合", "VariablesSemanticizer_8", "bos-wf-engine", new Object[0]);
		
		default:
			break;
		}
		return prop;
	}
}
