package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillTask;

/**
 * Converts the "BillTask" stencil to and from BillTask elements. A bill task is a user task, so it is
 * read as one (its bill setting, participants and the rest).
 */
public class BillTaskJsonConverter extends UserTaskJsonConverter {

	/**
	 * Registers this converter for reading the "BillTask" stencil and for writing BillTask
	 * elements.
	 */
	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToBpmnMap.put("BillTask", BillTaskJsonConverter.class);
		convertersToJsonMap.put(BillTask.class, BillTaskJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		// Only the element class differs from a user task; reading and writing are inherited.
		return new BillTask();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "BillTask";
	}
}
