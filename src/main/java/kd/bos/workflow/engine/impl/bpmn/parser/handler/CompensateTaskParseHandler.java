/*
 * Attaches runtime behaviour to CompensateTask elements during BPMN parsing. The parse's activity
 * behaviour factory creates the compensate behaviour, which warpActivityBehavior wraps with the
 * element before setBehavior stores it on that element.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class CompensateTaskParseHandler extends AbstractActivityBpmnParseHandler<CompensateTask> {
    @Override
    protected Class<? extends BaseElement> getHandledType() {
        return CompensateTask.class;
    }

    @Override
    protected void executeParse(BpmnParse bpmnParse, CompensateTask element) {
        // The element is passed both to the factory and to the wrap call.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createCompensateTaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
}
