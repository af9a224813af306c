/*
 * Sets the runtime behaviour of WaitTask elements during parsing. The parse's activity behaviour
 * factory builds the wait behaviour, which warpActivityBehavior wraps with the element before it
 * is stored.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class WaitTaskParseHandler extends AbstractActivityBpmnParseHandler<WaitTask> {
	
    protected Class<? extends BaseElement> getHandledType() {
        return WaitTask.class;
    }
    
    protected void executeParse(BpmnParse bpmnParse, WaitTask element) {
        // The element ends up holding the wrapped behaviour, not the raw one.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createWaitTaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
    
}
