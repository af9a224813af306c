/*
 * Sets the runtime behaviour of BroadcastTask elements while parsing. The parse's activity
 * behaviour factory builds the broadcast behaviour, and warpActivityBehavior wraps it with the
 * element before it is stored.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class BroadcastTaskParseHandler extends AbstractActivityBpmnParseHandler<BroadcastTask> {
    protected Class<? extends BaseElement> getHandledType() {
        return BroadcastTask.class;
    }

    protected void executeParse(BpmnParse bpmnParse, BroadcastTask element) {
        // Wrapping happens first, so the element never holds the unwrapped behaviour.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createBroadcastTaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
}
