/*
 * Converts boundary events between the designer's JSON shapes and BoundaryEvent elements, with the
 * stencil id picking the event definition in both directions. On the way to JSON, the first event
 * definition decides the stencil, and the cancel flag and event properties are written next to the
 * base properties. On the way in, the attached node is the shape whose outgoing list holds this
 * event's shape id, the cancel flag defaults to true, and one definition is added according to the
 * stencil. fillTypes registers this single converter for all six boundary stencils and for
 * BoundaryEvent.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;

/**
 * Converts the boundary event stencils. The node the event is attached to is the shape whose
 * outgoing list holds the event; the stencil decides the event definition.
 */
public class BoundaryEventJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("BoundaryTimerEvent", BoundaryEventJsonConverter.class);
		convertersToBpmnMap.put("BoundaryErrorEvent", BoundaryEventJsonConverter.class);
		convertersToBpmnMap.put("BoundarySignalEvent", BoundaryEventJsonConverter.class);
		convertersToBpmnMap.put("BoundaryMessageEvent", BoundaryEventJsonConverter.class);
		convertersToBpmnMap.put("BoundaryCancelEvent", BoundaryEventJsonConverter.class);
		convertersToBpmnMap.put("BoundaryCompensateEvent", BoundaryEventJsonConverter.class);
		convertersToJsonMap.put(BoundaryEvent.class, BoundaryEventJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		BoundaryEvent boundaryEvent = (BoundaryEvent) baseElement;
		// Only the first definition counts; with none, or with a kind not listed below, the method
		// falls through to the event's own type as the stencil id.
		EventDefinition eventDefinition = boundaryEvent.getEventDefinitions().isEmpty() ? null : boundaryEvent.getEventDefinitions().get(0);
		if (eventDefinition instanceof TimerEventDefinition) {
			return "BoundaryTimerEvent";
		} else if (eventDefinition instanceof SignalEventDefinition) {
			return "BoundarySignalEvent";
		} else if (eventDefinition instanceof MessageEventDefinition) {
			return "BoundaryMessageEvent";
		} else if (eventDefinition instanceof CancelEventDefinition) {
			return "BoundaryCancelEvent";
		} else if (eventDefinition instanceof CompensateEventDefinition) {
			return "BoundaryCompensateEvent";
		} else if (eventDefinition instanceof ErrorEventDefinition) {
			return "BoundaryErrorEvent";
		}
		return boundaryEvent.getType();
	}

	@Override
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		// The base properties are written first, then the cancel flag and the event-specific
		// properties are added to the same node.
		super.convertElementToJson(propertiesNode, baseElement);
		BoundaryEvent boundaryEvent = (BoundaryEvent) baseElement;
		propertiesNode.put(PROPERTY_CANCEL_ACTIVITY, boundaryEvent.isCancelActivity());
		addEventProperties(boundaryEvent, propertiesNode);
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		BoundaryEvent boundaryEvent = (BoundaryEvent) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		// The search runs depth first through modelNode's child shapes, including nested ones, so
		// an event inside a subprocess still finds its node; with no match the reference is null.
		boundaryEvent.setAttachedToRefId(BpmnJsonConverterUtil.lookForSourceRef(elementNode.get(EDITOR_SHAPE_ID).asText(),
				modelNode.get(EDITOR_CHILD_SHAPES)));
		// An absent cancel property counts as true, so the event cancels the activity it is
		// attached to unless the JSON says otherwise.
		boundaryEvent.setCancelActivity(BpmnJsonConverterUtil.getPropertyValueAsBoolean(PROPERTY_CANCEL_ACTIVITY, elementNode, true));
		// A stencil not matched below adds no event definition here.
		String stencilId = BpmnJsonConverterUtil.getStencilId(elementNode);
		if ("BoundaryTimerEvent".equals(stencilId)) {
			TimerEventDefinition timerDefinition = new TimerEventDefinition();
			timerDefinition.setTimeDate(getPropertyValueAsString("timeDate", elementNode));
			timerDefinition.setTimeDuration(getPropertyValueAsString("timeDuration", elementNode));
			timerDefinition.setTimeCycle(getPropertyValueAsString("timeCycle", elementNode));
			boundaryEvent.getEventDefinitions().add(timerDefinition);
		} else if ("BoundaryErrorEvent".equals(stencilId)) {
			convertJsonToErrorDefinition(elementNode, boundaryEvent);
		} else if ("BoundarySignalEvent".equals(stencilId)) {
			convertJsonToSignalDefinition(elementNode, boundaryEvent);
		} else if ("BoundaryMessageEvent".equals(stencilId)) {
			convertJsonToMessageDefinition(elementNode, boundaryEvent);
		} else if ("BoundaryCancelEvent".equals(stencilId)) {
			// A cancel definition carries no settings, so the shape's properties are not read for
			// it.
			boundaryEvent.getEventDefinitions().add(new CancelEventDefinition());
		} else if ("BoundaryCompensateEvent".equals(stencilId)) {
			CompensateEventDefinition compensateDefinition = new CompensateEventDefinition();
			JsonNode propertiesNode = elementNode.get(EDITOR_SHAPE_PROPERTIES);
			if (propertiesNode != null && propertiesNode.isObject()) {
				// Properties are copied by name into the definition; names it has no field for
				// become extension attributes only if the definition supports them.
				BpmnJsonConverterUtil.fillBean(compensateDefinition, propertiesNode);
			}
			// This is set after fillBean so the attached node always wins over any activityRef
			// given in the shape's properties.
			compensateDefinition.setActivityRef(boundaryEvent.getAttachedToRefId());
			boundaryEvent.getEventDefinitions().add(compensateDefinition);
		}
		return boundaryEvent;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new BoundaryEvent();
	}
}
