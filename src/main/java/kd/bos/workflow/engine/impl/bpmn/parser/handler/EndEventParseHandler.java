/*
 * Chooses an end event's behavior from its first event definition. An error definition gives an
 * error end behavior that carries the definition. A terminate definition gives a terminate end
 * behavior. Anything else gives a none end behavior, and only that case goes through
 * warpActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.TerminateEventDefinition;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;

/**
 * 结束事件：错误结束、终止结束或普通结束。
 */
public class EndEventParseHandler extends AbstractActivityBpmnParseHandler<EndEvent> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return EndEvent.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, EndEvent element) {
		// A null or empty definition list leaves null, which falls to the none end behavior.
		EventDefinition eventDefinition = null;
		if (element.getEventDefinitions() != null && !element.getEventDefinitions().isEmpty()) {
			eventDefinition = element.getEventDefinitions().get(0);
		}
		if (eventDefinition instanceof ErrorEventDefinition) {
			element.setBehavior(bpmnParse.getActivityBehaviorFactory().createErrorEndEventActivityBehavior(element, (ErrorEventDefinition) eventDefinition));
		} else if (eventDefinition instanceof TerminateEventDefinition) {
			element.setBehavior(bpmnParse.getActivityBehaviorFactory().createTerminateEndEventActivityBehavior(element));
		} else {
			// Also reached when the first definition is of a type other than error or terminate.
			element.setBehavior(DefaultActivityBehaviorFactory.warpActivityBehavior(
					bpmnParse.getActivityBehaviorFactory().createNoneEndEventActivityBehavior(element), element));
		}
	}

}
