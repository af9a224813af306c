/*
 * Declares two callbacks for a container of activities. One walks the flow elements of a container
 * in a BpmnModel and writes them into a form-property JSON array, given subprocess x and y values.
 * The other reads an element node with its model node and shape map and places the result under a
 * parent element.
 */
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;

public interface ActivityProcessor {
	public void processFlowElements(FlowElementsContainer container, BpmnModel model, ArrayNode formPropertyNode,
			double subProcessX, double subProcessY);
	
	public void processJsonElements(JsonNode elementNode, JsonNode modelNode, final BaseElement parentProcess,
			Map<String, JsonNode> shapeMap, BpmnModel bpmnModel);
}
