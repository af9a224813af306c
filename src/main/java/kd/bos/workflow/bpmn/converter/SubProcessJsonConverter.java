/*
 * Maps the designer's "SubProcess" shape to a SubProcess element and back, registering the same
 * stencil id in both directions. Reading a shape lets the base conversion build the element, then
 * hands the shape's child shapes to the shared processor with the new sub-process as their parent,
 * so the nested shapes are read into it rather than into the enclosing process.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.SubProcess;

/**
 * Converts the "SubProcess" stencil; the shapes inside it are read into it.
 */
public class SubProcessJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("SubProcess", SubProcessJsonConverter.class);
		convertersToJsonMap.put(SubProcess.class, SubProcessJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "SubProcess";
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			BaseElement parentElement) {
		// The cast holds only while the base conversion returns the SubProcess made by
		// newInstanceElement.
		SubProcess subProcess = (SubProcess) super.convertJsonToElement(elementNode, modelNode, shapeMap, parentElement);
		JsonNode childShapesArray = elementNode.get(EDITOR_CHILD_SHAPES);
		// A shape without child shapes, or a converter with no processor set, yields an empty
		// sub-process.
		if (childShapesArray != null && processor != null) {
			processor.processJsonElements(childShapesArray, modelNode, subProcess, shapeMap, model);
		}
		return subProcess;
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new SubProcess();
	}
}
