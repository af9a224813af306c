/*
 * Gives a BillTask its runtime behaviour during parsing and, when it holds a nested CallActivity,
 * gives that one a behaviour too. Both behaviours come from the parse's activity behaviour factory
 * and pass through warpActivityBehavior before being stored.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class BillTaskParseHandler extends AbstractActivityBpmnParseHandler<BillTask> {
    public Class<? extends BaseElement> getHandledType() {
        return BillTask.class;
    }
    
    protected void executeParse(BpmnParse bpmnParse, BillTask element) {
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createBillTaskActivityBehavior(element), element);
        element.setBehavior(behavior);

        // A BillTask without a CallActivity stops after its own behaviour is set.
        CallActivity callActivity = element.getCallActivity();
        if(callActivity!=null) {
            // The call activity's behaviour is wrapped with the outer BillTask, not with the
            // CallActivity itself.
            behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createCallActivityBehavior(callActivity), element);
            callActivity.setBehavior(behavior);
        }

    }
}
