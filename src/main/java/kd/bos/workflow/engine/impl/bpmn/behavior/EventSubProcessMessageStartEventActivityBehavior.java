package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The message start event of an event sub process: it waits for its message (the business
 * operation named in the definition); the message starts the event sub process in a new scope
 * execution, which leaves from the start event.
 */
public class EventSubProcessMessageStartEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * This is kept for getMessageEventDefinition; neither execute nor trigger reads it.
	 */
	protected MessageEventDefinition messageEventDefinition;

	public EventSubProcessMessageStartEventActivityBehavior(MessageEventDefinition messageEventDefinition) {
		this.messageEventDefinition = messageEventDefinition;
	}

	/**
	 * Waits for the message.
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Nothing to do: the subscription is made when the process starts.
	}

	/**
	 * The message arrives here. The waiting execution becomes the event sub process's scope and a
	 * new child leaves from the start event, which keeps the scope alive until the sub process
	 * ends.
	 */
	@Override
	public void trigger(DelegateExecution execution, String triggerName, Object triggerData) {
		StartEvent startEvent = (StartEvent) execution.getCurrentFlowElement();
		SubProcess eventSubProcess = startEvent.getSubProcess();
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		executionEntity.setCurrentFlowElement(eventSubProcess);
		executionEntity.setScope(true);
		ExecutionEntity outgoingFlowExecution = Context.getCommandContext().getExecutionEntityManager().createChildExecution(executionEntity);
		outgoingFlowExecution.setCurrentFlowElement(startEvent);
		// Recorded on the child before it leaves, so history shows the start event as started.
		Context.getCommandContext().getHistoryManager().recordActivityStart(outgoingFlowExecution);
		leave(outgoingFlowExecution);
	}

	public MessageEventDefinition getMessageEventDefinition() {
		return messageEventDefinition;
	}
}
