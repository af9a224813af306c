/*
 * Reads and writes intermediate throw events, where three designer stencils share one ThrowEvent
 * class. On reading, the stencil id decides which event definition, if any, is added after the
 * base conversion. On writing, the first event definition decides the stencil id. Signal and
 * compensation therefore survive a round trip, and an event with no definition comes back as a
 * none event.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.ThrowEvent;

/**
 * Converts the intermediate throw event stencils (none, signal, compensation).
 */
public class ThrowEventJsonConverter extends BaseBpmnJsonConverter {

	/**
	 * Three stencil ids lead to this converter when reading, but only one class key is registered
	 * for writing, so the stencil id must be derived from the element.
	 */
	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("ThrowNoneEvent", ThrowEventJsonConverter.class);
		convertersToBpmnMap.put("ThrowSignalEvent", ThrowEventJsonConverter.class);
		convertersToBpmnMap.put("ThrowCompensationEvent", ThrowEventJsonConverter.class);
		convertersToJsonMap.put(ThrowEvent.class, ThrowEventJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		ThrowEvent throwEvent = (ThrowEvent) baseElement;
		// Only the first definition counts: an event holding a signal definition and then a
		// compensate definition is written as "ThrowSignalEvent".
		EventDefinition eventDefinition = throwEvent.getEventDefinitions().isEmpty() ? null : throwEvent.getEventDefinitions().get(0);
		if (eventDefinition instanceof SignalEventDefinition) {
			return "ThrowSignalEvent";
		} else if (eventDefinition instanceof CompensateEventDefinition) {
			return "ThrowCompensationEvent";
		}
		// Reached with no definitions or with a first definition of any other kind.
		return "ThrowNoneEvent";
	}

	@Override
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		super.convertElementToJson(propertiesNode, baseElement);
		// Event properties are added after the base properties, so an event property written under
		// a key the base already set replaces the base value.
		addEventProperties((ThrowEvent) baseElement, propertiesNode);
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		ThrowEvent throwEvent = (ThrowEvent) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		// "ThrowNoneEvent" and any unknown stencil id add no definition.
		String stencilId = BpmnJsonConverterUtil.getStencilId(elementNode);
		if ("ThrowSignalEvent".equals(stencilId)) {
			convertJsonToSignalDefinition(elementNode, throwEvent);
		} else if ("ThrowCompensationEvent".equals(stencilId)) {
			// The activity reference is taken from the shape's "activityRef" property as text.
			CompensateEventDefinition compensateDefinition = new CompensateEventDefinition();
			compensateDefinition.setActivityRef(getPropertyValueAsString("activityRef", elementNode));
			throwEvent.getEventDefinitions().add(compensateDefinition);
		}
		return throwEvent;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new ThrowEvent();
	}
}
