/*
 * Narrows the base parse handler to FlowNode elements, adding nothing.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.FlowNode;

public abstract class AbstractFlowNodeBpmnParseHandler<T extends FlowNode>
        extends AbstractBpmnParseHandler<T> {

}
