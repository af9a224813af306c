package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.InclusiveGateway;

/**
 * Converts the "InclusiveGateway" stencil to and from InclusiveGateway elements.
 */
public class InclusiveGatewayJsonConverter extends BaseBpmnJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		// Exclusive and parallel gateways use their own stencils but share this element class, so
		// this is the only write entry for all three.
		convertersToBpmnMap.put("InclusiveGateway", InclusiveGatewayJsonConverter.class);
		convertersToJsonMap.put(InclusiveGateway.class, InclusiveGatewayJsonConverter.class);
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new InclusiveGateway();
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		// Exclusive and parallel gateways are read as inclusive ones and keep their stencil as type.
		String type = ((FlowElement) baseElement).getType();
		// Any non-null type is written as the stencil. It must be a registered stencil for the
		// shape to read back.
		return type != null ? type : "InclusiveGateway";
	}
}
