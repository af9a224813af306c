/*
 * Sets the runtime behaviour of JudgeTask elements during parsing. The parse's activity behaviour
 * factory creates it, warpActivityBehavior wraps it with the element, and the element keeps the
 * wrapped result.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;

public class JudgeTaskParseHandler extends AbstractActivityBpmnParseHandler<JudgeTask> {
    protected Class<? extends BaseElement> getHandledType() {
        return JudgeTask.class;
    }

    protected void executeParse(BpmnParse bpmnParse, JudgeTask element) {
        // Only the wrapped behaviour is assigned to the element.
        ActivityBehavior behavior = DefaultActivityBehaviorFactory.warpActivityBehavior(bpmnParse.getActivityBehaviorFactory().createJudgeTaskActivityBehavior(element), element);
        element.setBehavior(behavior);
    }
}
