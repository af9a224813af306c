/*
 * Links the JudgeTask stencil with the JudgeTask element both ways: fillTypes registers this
 * converter under the stencil name and under the element class, newInstanceElement gives the empty
 * element to fill on reading, and getStencilId gives the name written.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.JudgeTask;

/**
 * Converts the "JudgeTask" stencil to and from JudgeTask elements.
 */
public class JudgeTaskJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("JudgeTask", JudgeTaskJsonConverter.class);
		convertersToJsonMap.put(JudgeTask.class, JudgeTaskJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new JudgeTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// Equals the key put in fillTypes, so a shape written here is read back.
		return "JudgeTask";
	}
}
