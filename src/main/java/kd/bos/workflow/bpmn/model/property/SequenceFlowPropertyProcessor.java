/*
 * Reads sequence flow properties. It computes the derived "defaultflow" flag itself and passes
 * every other key to the generic reader.
 */
package kd.bos.workflow.bpmn.model.property;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * 连线属性访问处理器
 *
 */
public class SequenceFlowPropertyProcessor implements ISpecialPropertyProcessor {

	@Override
	public Object getProperty(Object obj, String key) {
        if ("defaultflow".equals(key)) {
            SequenceFlow flow = (SequenceFlow)obj;
            FlowElement source = flow.getSourceFlowElement();
            // True only when the flow's id equals the default flow id of its source node; a source
            // that is null or not a FlowNode gives false.
            if (source instanceof FlowNode) {
                return flow.getId().equals(((FlowNode)source).getDefaultFlow());
            }
            return false;
        } else {
            try {
            	return SpecialPropertyUtil.getObjectProperty(obj, key);
            } catch(Exception e) {
                return null;
            }
        }
	}

}
