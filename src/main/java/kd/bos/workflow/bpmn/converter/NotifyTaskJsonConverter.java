/*
 * Links the NotifyTask stencil with the NotifyTask element both ways: fillTypes registers this
 * converter under the stencil name and under the element class, newInstanceElement gives the empty
 * element to fill on reading, and getStencilId gives the name written.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.NotifyTask;

/**
 * Converts the "NotifyTask" stencil to and from NotifyTask elements.
 */
public class NotifyTaskJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("NotifyTask", NotifyTaskJsonConverter.class);
		convertersToJsonMap.put(NotifyTask.class, NotifyTaskJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new NotifyTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// Equals the key put in fillTypes, so a shape written here is read back.
		return "NotifyTask";
	}
}
