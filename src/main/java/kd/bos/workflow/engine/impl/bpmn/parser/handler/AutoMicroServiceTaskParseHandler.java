/*
 * Attaches runtime behaviour to AutoMicroServiceTask elements during BPMN parsing. The parse's
 * activity behaviour factory creates an AutoMicroServiceTaskActivityBehavior, which is then passed
 * with the task to warpActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoMicroServiceTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;

public class AutoMicroServiceTaskParseHandler extends AbstractActivityBpmnParseHandler<AutoMicroServiceTask> {
    
    protected Class<? extends BaseElement> getHandledType() {
        return AutoMicroServiceTask.class;
    }
    
    protected void executeParse(BpmnParse bpmnParse, AutoMicroServiceTask autoMicroServiceTask) {
        AutoMicroServiceTaskActivityBehavior behavior = bpmnParse.getActivityBehaviorFactory().createAutoMicroServiceTaskActivityBehavior(autoMicroServiceTask);
        // The task keeps the wrapped object, not the factory's raw behaviour.
        autoMicroServiceTask.setBehavior(DefaultActivityBehaviorFactory.warpActivityBehavior(behavior, autoMicroServiceTask));
    }
    
}
