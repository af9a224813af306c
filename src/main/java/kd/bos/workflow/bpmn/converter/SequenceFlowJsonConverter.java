/*
 * Reads and writes sequence flows between shapes. Reading first takes the inherited properties,
 * then finds the source among the model's child shapes and resolves the target through the shape
 * map. Writing only names the stencil.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * Converts the "SequenceFlow" stencil: the source is the shape whose outgoing list holds the
 * flow, the target the shape the flow's "target" names.
 */
public class SequenceFlowJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("SequenceFlow", SequenceFlowJsonConverter.class);
		convertersToJsonMap.put(SequenceFlow.class, SequenceFlowJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "SequenceFlow";
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		SequenceFlow flow = (SequenceFlow) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		// The source is found by searching the model's child shapes with this flow's shape id, not
		// read from the flow node.
		String sourceRef = BpmnJsonConverterUtil.lookForSourceRef(elementNode.get(EDITOR_SHAPE_ID).asText(),
				modelNode.get(EDITOR_CHILD_SHAPES));
		// Without a source, neither ref is set, even when a target is given.
		if (sourceRef != null) {
			flow.setSourceRef(sourceRef);
			JsonNode targetNode = elementNode.get(EDITOR_TARGET);
			if (targetNode != null && !targetNode.isNull() && targetNode.get(EDITOR_SHAPE_ID) != null) {
				String targetId = targetNode.get(EDITOR_SHAPE_ID).asText();
				JsonNode targetShape = shapeMap.get(targetId);
				// Uses the target shape's element id when shapeMap holds the shape, else falls
				// back to the raw shape id.
				flow.setTargetRef(targetShape != null ? BpmnJsonConverterUtil.getElementId(targetShape) : targetId);
			}
		}
		return flow;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new SequenceFlow();
	}
}
