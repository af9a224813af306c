/*
 * Gives NotifyTask elements the notify behaviour from the parse's activity behaviour factory.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

public class NotifyTaskParseHandler extends AbstractActivityBpmnParseHandler<NotifyTask> {
    @Override
    protected Class<? extends BaseElement> getHandledType() {
        return NotifyTask.class;
    }

    @Override
    protected void executeParse(BpmnParse bpmnParse, NotifyTask element) {
        // Stored as the factory returns it, with no warpActivityBehavior step, unlike most
        // handlers here.
        element.setBehavior(bpmnParse.getActivityBehaviorFactory().createNotifyActivityBehavior(element));
    }
}
