/*
 * When the event starts, a signal subscription is built and stored for the boundary execution;
 * trigger handling stays with the base class. The subscription copies the execution's activity,
 * process instance, process definition, business key and entity number, so a signal can be matched
 * back to this wait.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;

/**
 * A signal boundary event: subscribes its execution to the signal; the signal triggers it. The
 * signal's scope (global or process instance) is kept as the subscription's configuration.
 */
public class BoundarySignalEventActivityBehavior extends BoundaryEventActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected SignalEventDefinition signalEventDefinition;
	protected Signal signal;

	public BoundarySignalEventActivityBehavior(SignalEventDefinition signalEventDefinition, Signal signal, boolean interrupting) {
		super(interrupting);
		this.signalEventDefinition = signalEventDefinition;
		this.signal = signal;
	}

	@Override
	public void execute(DelegateExecution execution) {
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		// The name of the resolved Signal comes first; only without one is the definition's raw
		// signal reference used.
		String signalName = signal != null ? signal.getName() : signalEventDefinition.getSignalRef();
		EventSubscriptionEntityManager eventSubscriptionEntityManager = Context.getCommandContext().getEventSubscriptionEntityManager();
		SignalEventSubscriptionEntity subscription = eventSubscriptionEntityManager.createSignalEventSubscription();
		subscription.setExecution(executionEntity);
		subscription.setEventName(signalName);
		subscription.setActivityId(executionEntity.getCurrentActivityId());
		subscription.setProcessInstanceId(executionEntity.getProcessInstanceId());
		subscription.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
		subscription.setBusinesskey(executionEntity.getBusinessKey());
		subscription.setEntityNumber(executionEntity.getEntityNumber());
		// Without a Signal object no scope is stored, and the configuration is left unset by this
		// code.
		if (signal != null) {
			subscription.setConfiguration(signal.getScope());
		}
		// Inserted only after every field is set; execute does not leave, so the execution keeps
		// waiting for the signal.
		eventSubscriptionEntityManager.insert(subscription);
	}
}
