/*
 * Links the BroadcastTask stencil with the BroadcastTask element both ways: fillTypes registers
 * this converter under the stencil name and under the element class, newInstanceElement gives the
 * empty element to fill on reading, and getStencilId gives the name written.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BroadcastTask;

/**
 * Converts the "BroadcastTask" stencil to and from BroadcastTask elements.
 */
public class BroadcastTaskJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("BroadcastTask", BroadcastTaskJsonConverter.class);
		convertersToJsonMap.put(BroadcastTask.class, BroadcastTaskJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new BroadcastTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// Equals the key put in fillTypes, so a shape written here is read back by this converter.
		return "BroadcastTask";
	}
}
