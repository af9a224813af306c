/*
 * Handles end events of four kinds: none, error, cancel and terminate. All four stencil names map
 * to this converter and the element class maps once. Reading adds a definition chosen by the
 * stencil id. Writing takes the stencil name from SpecialPropertyUtil and adds event properties
 * after the inherited ones.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;

/**
 * Converts the end event stencils; the stencil decides the event definition (error, cancel,
 * terminate or none).
 */
public class EndEventJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("EndNoneEvent", EndEventJsonConverter.class);
		convertersToBpmnMap.put("EndErrorEvent", EndEventJsonConverter.class);
		convertersToBpmnMap.put("EndCancelEvent", EndEventJsonConverter.class);
		convertersToBpmnMap.put("EndTerminateEvent", EndEventJsonConverter.class);
		convertersToJsonMap.put(EndEvent.class, EndEventJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// The name is derived from the element by SpecialPropertyUtil; it must be one of the four
		// keys put in fillTypes for the shape to be read back here.
		return SpecialPropertyUtil.getEndEventType((EndEvent) baseElement);
	}

	@Override
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		super.convertElementToJson(propertiesNode, baseElement);
		addEventProperties((EndEvent) baseElement, propertiesNode);
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		EndEvent endEvent = (EndEvent) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		String stencilId = BpmnJsonConverterUtil.getStencilId(elementNode);
		if ("EndErrorEvent".equals(stencilId)) {
			// Error and terminate definitions are filled from the shape by inherited helpers.
			convertJsonToErrorDefinition(elementNode, endEvent);
		} else if ("EndCancelEvent".equals(stencilId)) {
			// Cancel reads nothing from the shape; a new empty definition is added.
			endEvent.getEventDefinitions().add(new CancelEventDefinition());
		} else if ("EndTerminateEvent".equals(stencilId)) {
			convertJsonToTerminateDefinition(elementNode, endEvent);
		}
		// EndNoneEvent, like any unknown stencil, adds no definition.
		return endEvent;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new EndEvent();
	}
}
