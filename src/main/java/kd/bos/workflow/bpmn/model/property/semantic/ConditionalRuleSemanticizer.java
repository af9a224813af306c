/*
 * Shows a condition rule as its expression text when one can be derived, otherwise as its plugin
 * field, otherwise as the raw value. Input that is not JSON is returned unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class ConditionalRuleSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	private static final String PLUGIN="plugin";

	public ConditionalRuleSemanticizer(String path) {
		this.path = path;
	}
	@Override
	public String convert(String value, String elementType) {
		if(!ModelModifyLogUtils.isJsonStr(value)) {
			return value;
		}
		JsonNode valueNode=BpmnDiffUtil.getNode(value);

		// The rule expression from ModelModifyLogUtils takes priority; an empty result falls
		// through to the plugin check.
		String ruleExpression=ModelModifyLogUtils.getRuleExpression(valueNode);
		if(WfUtils.isNotEmpty(ruleExpression)) {
			return ruleExpression;
		}
		JsonNode pluginNode=valueNode.get(PLUGIN);
		if(pluginNode!=null) {
			return pluginNode.asText();
		}
		return value;
	}
	@Override
	public String translate(String prop) {	
		// No labels are needed here, so translate always returns null.
		return null;
	}

}
