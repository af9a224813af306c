package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.Process;

/**
 * Writes the settings of a process as the properties of the diagram. Processes are read from the
 * diagram by BpmnJsonConverter itself, not as shapes.
 */
public class ProcessJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		// Only the write side is registered. No stencil maps to this converter, so it is never
		// used to read a shape.
		convertersToJsonMap.put(Process.class, ProcessJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// "BPMNDiagram" is the stencil of the diagram root, not of a shape inside it.
		return "BPMNDiagram";
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new Process();
	}

	/** The diagram carries the process id as process_id, where BpmnJsonConverter reads it. */
	@Override
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
		super.convertElementToJson(propertiesNode, baseElement);
		// Written after the base properties, so this value replaces any process_id they put.
		propertiesNode.put("process_id", baseElement.getId());
	}
}
