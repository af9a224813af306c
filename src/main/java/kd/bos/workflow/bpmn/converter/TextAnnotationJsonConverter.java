package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * Text annotations are notes drawn on the diagram; they mean nothing to the process, so their
 * shapes are passed over when the model is read.
 */
public class TextAnnotationJsonConverter extends BaseBpmnJsonConverter {

	/**
	 * Registered for reading only: no model class maps back to this converter.
	 */
	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("TextAnnotation", TextAnnotationJsonConverter.class);
	}

	/**
	 * The empty body keeps annotations out of the model.
	 */
	@Override
	public void convertToBpmnModel(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
			BaseElement parentElement, Map<String, JsonNode> shapeMap, BpmnModel bpmnModel) {
		// Not part of the model.
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "TextAnnotation";
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		// No model class stands for an annotation.
		return null;
	}
}
