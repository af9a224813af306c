/*
 * Handles intermediate catch events that wait on a timer, a message or a signal. The three stencil
 * names all map to this converter, but the element class maps only once, so the event definition
 * carries the kind. Reading adds a definition chosen by stencil id. Writing picks the stencil from
 * the first definition and adds event properties after the inherited ones.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.IntermediateCatchEvent;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;

/**
 * Converts the intermediate catch event stencils (timer, message, signal).
 */
public class CatchEventJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("CatchTimerEvent", CatchEventJsonConverter.class);
		convertersToBpmnMap.put("CatchMessageEvent", CatchEventJsonConverter.class);
		convertersToBpmnMap.put("CatchSignalEvent", CatchEventJsonConverter.class);
		convertersToJsonMap.put(IntermediateCatchEvent.class, CatchEventJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		IntermediateCatchEvent catchEvent = (IntermediateCatchEvent) baseElement;
		// Only the first definition counts; an event with none gets null, which passes neither
		// instanceof test below.
		EventDefinition eventDefinition = catchEvent.getEventDefinitions().isEmpty() ? null : catchEvent.getEventDefinitions().get(0);
		if (eventDefinition instanceof MessageEventDefinition) {
			return "CatchMessageEvent";
		} else if (eventDefinition instanceof SignalEventDefinition) {
			return "CatchSignalEvent";
		}
		// Reached for a timer definition, for no definition and for any other kind; for example,
		// an event with an empty list is written as CatchTimerEvent.
		return "CatchTimerEvent";
	}

	@Override
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		super.convertElementToJson(propertiesNode, baseElement);
		addEventProperties((IntermediateCatchEvent) baseElement, propertiesNode);
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		IntermediateCatchEvent catchEvent = (IntermediateCatchEvent) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		String stencilId = BpmnJsonConverterUtil.getStencilId(elementNode);
		// A timer definition is built right here from the shape's timeDate, timeDuration and
		// timeCycle properties, while message and signal definitions come from inherited helpers.
		if ("CatchTimerEvent".equals(stencilId)) {
			TimerEventDefinition timerDefinition = new TimerEventDefinition();
			timerDefinition.setTimeDate(getPropertyValueAsString("timeDate", elementNode));
			timerDefinition.setTimeDuration(getPropertyValueAsString("timeDuration", elementNode));
			timerDefinition.setTimeCycle(getPropertyValueAsString("timeCycle", elementNode));
			catchEvent.getEventDefinitions().add(timerDefinition);
		} else if ("CatchMessageEvent".equals(stencilId)) {
			convertJsonToMessageDefinition(elementNode, catchEvent);
		} else if ("CatchSignalEvent".equals(stencilId)) {
			convertJsonToSignalDefinition(elementNode, catchEvent);
		}
		// A stencil outside the three adds no definition, so writing this event back gives
		// CatchTimerEvent.
		return catchEvent;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new IntermediateCatchEvent();
	}
}
