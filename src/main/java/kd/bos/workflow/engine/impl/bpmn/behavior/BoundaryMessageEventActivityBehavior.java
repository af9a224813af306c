/*
 * When the event starts, its waiting execution is subscribed to the message named by the
 * definition's reference. Trigger handling is inherited unchanged, so the interrupting flag passed
 * at construction decides whether a message ends the node or branches off.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A message boundary event: subscribes its execution to the message; the message triggers it.
 */
public class BoundaryMessageEventActivityBehavior extends BoundaryEventActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected MessageEventDefinition messageEventDefinition;

	public BoundaryMessageEventActivityBehavior(MessageEventDefinition messageEventDefinition, boolean interrupting) {
		super(interrupting);
		this.messageEventDefinition = messageEventDefinition;
	}

	@Override
	public void execute(DelegateExecution execution) {
		String messageName = messageEventDefinition.getMessageRef();
		// The execution is passed so the subscription points back to it; execute does not leave,
		// so the event waits here for trigger.
		Context.getCommandContext().getEventSubscriptionEntityManager().insertMessageEvent(messageName, (ExecutionEntity) execution);
	}
}
