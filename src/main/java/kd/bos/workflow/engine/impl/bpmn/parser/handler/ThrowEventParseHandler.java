/*
 * Sets a behavior only for a throw event whose first event definition is a compensate definition;
 * it gets an intermediate compensation throw behavior. For any other definition, or none,
 * executeParse sets nothing, and the element keeps whatever behavior it already had.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 中间抛出事件：补偿抛出事件触发补偿，其余直接离开。
 */
public class ThrowEventParseHandler extends AbstractActivityBpmnParseHandler<ThrowEvent> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return ThrowEvent.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, ThrowEvent element) {
		// Only the first definition counts. A null or empty list leaves null, which skips the
		// compensate branch.
		EventDefinition eventDefinition = null;
		if (element.getEventDefinitions() != null && !element.getEventDefinitions().isEmpty()) {
			eventDefinition = element.getEventDefinitions().get(0);
		}
		if (eventDefinition instanceof CompensateEventDefinition) {
			element.setBehavior(bpmnParse.getActivityBehaviorFactory().createIntermediateThrowCompensationEventActivityBehavior(element,
					(CompensateEventDefinition) eventDefinition));
		}
	}

}
