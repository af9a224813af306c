/*
 * Gives a boundary event its runtime behavior, chosen by the type of its first event definition:
 * timer, signal, message, compensate, cancel, or a plain boundary behavior when there is none or
 * its type is not listed. Every kind except cancel gets cancelActivity as its interrupting flag.
 * The signal kind also receives the signal looked up in the parsed model by the definition's
 * signal reference.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.handler;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParse;

/**
 * 边界事件：按事件定义设置定时、信号、消息、补偿、取消或一般边界事件行为。
 */
public class BoundaryEventParseHandler extends AbstractFlowNodeBpmnParseHandler<BoundaryEvent> {

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return BoundaryEvent.class;
	}

	@Override
	protected void executeParse(BpmnParse bpmnParse, BoundaryEvent boundaryEvent) {
		// Only the first definition counts. A null or empty list leaves null here, which matches
		// no instanceof test below and so reaches the plain boundary behavior.
		EventDefinition eventDefinition = null;
		if (boundaryEvent.getEventDefinitions() != null && !boundaryEvent.getEventDefinitions().isEmpty()) {
			eventDefinition = boundaryEvent.getEventDefinitions().get(0);
		}
		// cancelActivity true means the event interrupts the activity it is attached to.
		boolean interrupting = boundaryEvent.isCancelActivity();
		if (eventDefinition instanceof TimerEventDefinition) {
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundaryTimerEventActivityBehavior(boundaryEvent,
					(TimerEventDefinition) eventDefinition, interrupting));
		} else if (eventDefinition instanceof SignalEventDefinition) {
			SignalEventDefinition signalEventDefinition = (SignalEventDefinition) eventDefinition;
			// The signal is resolved from bpmnParse.getBpmnModel() through getSignalRef, so the
			// model must already hold its signals when this runs.
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundarySignalEventActivityBehavior(boundaryEvent,
					signalEventDefinition, bpmnParse.getBpmnModel().getSignal(signalEventDefinition.getSignalRef()), interrupting));
		} else if (eventDefinition instanceof MessageEventDefinition) {
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundaryMessageEventActivityBehavior(boundaryEvent,
					(MessageEventDefinition) eventDefinition, interrupting));
		} else if (eventDefinition instanceof CompensateEventDefinition) {
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundaryCompensateEventActivityBehavior(boundaryEvent,
					(CompensateEventDefinition) eventDefinition, interrupting));
		} else if (eventDefinition instanceof CancelEventDefinition) {
			// The cancel behavior is built from the definition alone: neither the event nor the
			// interrupting flag is passed.
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundaryCancelEventActivityBehavior((CancelEventDefinition) eventDefinition));
		} else {
			// Reached for an event with no definition, or with a definition of any type not tested
			// above.
			boundaryEvent.setBehavior(bpmnParse.getActivityBehaviorFactory().createBoundaryEventActivityBehavior(boundaryEvent, interrupting));
		}
	}

}
