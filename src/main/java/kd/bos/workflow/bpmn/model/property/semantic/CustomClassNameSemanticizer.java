/*
 * Shows a custom class setting, a JSON object with a type and a value, as a type label and type
 * name followed by a value label and value. The type code is translated, so class and script read
 * as the localized Java plugin and script labels. Input that is not JSON is returned unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class CustomClassNameSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	private static final String TYPE="type";
	private static final String VALUE="value";
	private static final String NUMBER="number";
	public CustomClassNameSemanticizer(String path) {
		this.path = path;
	}
	@Override
	public String convert(String value, String elementType) {
		if(!ModelModifyLogUtils.isJsonStr(value)) {
			return value;
		}
		JsonNode valueNode=BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();
		JsonNode typeNode= valueNode.get(TYPE);
		String type =null;
		if(typeNode!=null) {
			type =typeNode.asText();
		}
		JsonNode valNode=valueNode.get(VALUE);
		// val stays null when the value field is absent, or when it is an object without number.
		String val=null;
		if(valNode!=null) {
			// an object value carries the class or script number
			if(valNode.isObject()) {
				JsonNode numberNode=valNode.get(NUMBER);
				if(numberNode!=null) {
					val=numberNode.asText();
				}
			}else {
				val=valNode.asText();
			}
			
		}
		// Both keys also go through translate, so the labels come from resource strings, while
		// unknown type codes show as given.
		sb.append(translate(TYPE)).append("：").append(translate(type)).append("；")
		.append(translate(VALUE)).append("：").append(val).append("；");
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}
	@Override
	public String translate(String prop) {	
		// Null or empty input yields null rather than a label.
		if(WfUtils.isEmpty(prop)) {
			return null;
		}
		switch(prop) {
		case TYPE:
			return ResManager.loadKDString("类型","FlowRecordFormatterSemanticizer_0", "bos-wf-engine");
		case VALUE:
			return ResManager.loadKDString("值","FlowRecordFormatterSemanticizer_1", "bos-wf-engine");
		case "class":
			return ResManager.loadKDString("Java插件","FlowRecordFormatterSemanticizer_3", "bos-wf-engine");
		case "script":
			return ResManager.loadKDString("脚本","FlowRecordFormatterSemanticizer_4", "bos-wf-engine");
		default:
			return prop;
		}
	}

}
