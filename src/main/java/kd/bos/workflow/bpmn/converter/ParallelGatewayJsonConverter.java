package kd.bos.workflow.bpmn.converter;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * Reads the "ParallelGateway" stencil. The engine handles every gateway by its fork, join and out/in
 * settings, so the gateway is read as an inclusive gateway whose type is "ParallelGateway", and written
 * back through the inclusive gateway converter under that type.
 */
public class ParallelGatewayJsonConverter extends InclusiveGatewayJsonConverter {

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		// Only the read side is registered. Writing goes through the inclusive converter, which
		// uses the element's type as the stencil.
		convertersToBpmnMap.put("ParallelGateway", ParallelGatewayJsonConverter.class);
	}
}
