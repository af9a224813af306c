/*
 * Gives a start event its behavior. A start event inside an event subprocess whose first
 * definition is error or message gets the matching event subprocess start behavior and returns
 * early. Every other start event falls through to the none start behavior wrapped by
 * warpActivityBehavior. That includes ones outside an event subprocess, ones without definitions,
 * and ones with any other definition type.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;

/**
 * 开始事件：事件子流程中的错误/消息开始事件用对应行为，其余为普通开始事件。
 */
public class StartEventParseHandler extends AbstractActivityBpmnParseHandler<StartEvent> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return StartEvent.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, StartEvent element) {
		// The container test comes first, and the non-empty check guards the get(0) below.
		if (element.getSubProcess() instanceof EventSubProcess && element.getEventDefinitions() != null
				&& !element.getEventDefinitions().isEmpty()) {
			EventDefinition eventDefinition = element.getEventDefinitions().get(0);
			if (eventDefinition instanceof ErrorEventDefinition) {
				element.setBehavior(bpmnParse.getActivityBehaviorFactory().createEventSubProcessErrorStartEventActivityBehavior(element));
				// Returning here keeps the wrapped none start behavior below from overwriting the
				// error start behavior.
				return;
			} else if (eventDefinition instanceof MessageEventDefinition) {
				element.setBehavior(bpmnParse.getActivityBehaviorFactory().createEventSubProcessMessageStartEventActivityBehavior(element,
						(MessageEventDefinition) eventDefinition));
				// Same early return for the message start behavior.
				return;
			}
		}
		// Reached by an event subprocess start whose first definition is neither error nor
		// message, as well as by all ordinary start events.
		element.setBehavior(DefaultActivityBehaviorFactory.warpActivityBehavior(
				bpmnParse.getActivityBehaviorFactory().createNoneStartEventActivityBehavior(element), element));
	}

}
