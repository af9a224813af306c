/*
 * Gives YunzhijiaTask elements the behaviour created by the parse's activity behaviour factory.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

public class YunzhijiaTaskParseHandler extends AbstractActivityBpmnParseHandler<YunzhijiaTask> {
    public Class<? extends BaseElement> getHandledType() {
        return YunzhijiaTask.class;
    }

    protected void executeParse(BpmnParse bpmnParse, YunzhijiaTask element) {
        // Assigned unwrapped, without passing through warpActivityBehavior as most handlers here
        // do.
        element.setBehavior(bpmnParse.getActivityBehaviorFactory().createYunzhijiaTaskActivityBehavior(element));
    }
}
