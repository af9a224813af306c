/*
 * Attaches runtime behaviour to RPATask elements during BPMN parsing. The parse's activity
 * behaviour factory creates the RPA behaviour, and warpActivityBehavior wraps it with the element
 * before it is stored.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class RPATaskParseHandler extends AbstractActivityBpmnParseHandler<RPATask> {
    
    @Override
    protected Class<? extends BaseElement> getHandledType() {
        return RPATask.class;
    }
    
    @Override
    protected void executeParse(BpmnParse bpmnParse, RPATask element) {
        // The element is passed to the factory and again to the wrap call.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createRPATaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
}
