/*
 * Handles the EventSubProcess stencil by reusing SubProcessJsonConverter, changing only the
 * element created on reading and the stencil name written; fillTypes registers it by stencil name
 * and element class.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EventSubProcess;

/**
 * Converts the "EventSubProcess" stencil; the shapes inside it are read into it.
 */
public class EventSubProcessJsonConverter extends SubProcessJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("EventSubProcess", EventSubProcessJsonConverter.class);
		convertersToJsonMap.put(EventSubProcess.class, EventSubProcessJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "EventSubProcess";
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		// Creating an EventSubProcess rather than the parent's element lets writing find this
		// converter through the class key set in fillTypes.
		return new EventSubProcess();
	}
}
