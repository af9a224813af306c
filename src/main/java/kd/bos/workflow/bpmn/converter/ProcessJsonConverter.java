package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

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
		convertersToJsonMap.put(Process.class, ProcessJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "BPMNDiagram";
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new Process();
	}
}
