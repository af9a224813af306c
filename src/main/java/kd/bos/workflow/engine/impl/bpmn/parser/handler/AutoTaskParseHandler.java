/*
 * Sets the runtime behaviour of AutoTask elements during parsing: the parse's factory creates it
 * and warpActivityBehavior wraps it with the element.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class AutoTaskParseHandler extends AbstractActivityBpmnParseHandler<AutoTask>{
    
    protected Class<? extends BaseElement> getHandledType() {
        return AutoTask.class;
    }
    
    protected void executeParse(BpmnParse bpmnParse, AutoTask element) {
        // The wrapping step runs before setBehavior, so only the wrapped behaviour reaches the
        // element.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createAutoTaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
    
}
