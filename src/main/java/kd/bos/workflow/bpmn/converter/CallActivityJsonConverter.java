/*
 * Links the CallActivity stencil with the CallActivity element both ways: fillTypes registers this
 * converter under the stencil name and under the element class, newInstanceElement gives the empty
 * element to fill on reading, and getStencilId gives the name written.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CallActivity;

/**
 * Converts the "CallActivity" stencil (a called sub process) to and from CallActivity elements.
 */
public class CallActivityJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("CallActivity", CallActivityJsonConverter.class);
		convertersToJsonMap.put(CallActivity.class, CallActivityJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new CallActivity();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// Equals the key put in fillTypes, so a shape written here is read back by this converter.
		return "CallActivity";
	}
}
