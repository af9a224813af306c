/*
 * Handles compensation subscriptions without using the base class path. It moves the subscribed
 * execution onto the compensation activity and records a history entry for it. It then dispatches
 * an ACTIVITY_COMPENSATE event when the dispatcher is enabled and plans continuation on the
 * agenda. It never starts a process instance and ignores the payload.
 */
package kd.bos.workflow.engine.impl.event;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

/**
 * 补偿事件：执行实例转到订阅的补偿节点，记下该节点的历史活动，派发补偿事件后继续流转。
 */
public class CompensationEventHandler extends AbstractEventHandler {

	@Override
	public String getEventHandlerType() {
		// Ties this handler to compensation subscriptions.
		return CompensateEventSubscriptionEntityConstants.EVENT_TYPE;
	}

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Object payload, CommandContext commandContext) {
		ExecutionEntity compensatingExecution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		// A missing execution is an error here, and the message gives the subscription id.
		if (compensatingExecution == null) {
			throw new WFException("Compensating execution not found for compensate event subscription with id " + eventSubscription.getId());
		}
		// The element is looked up in the execution's definition and instance using the
		// subscription's activity id.
		FlowElement flowElement = ProcessDefinitionUtil.getFlowElement(compensatingExecution.getProcessDefinitionId(),
				compensatingExecution.getProcessInstanceId(), eventSubscription.getActivityId());

		// recordActivity sets the element again, so the history entry is built for this element
		// either way.
		compensatingExecution.setCurrentFlowElement(flowElement);
		recordActivity(compensatingExecution, flowElement, commandContext);
		// The activity event is built only when dispatching is enabled.
		if (commandContext.getEventDispatcher().isEnabled()) {
			commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityEvent(ActivitiEventType.ACTIVITY_COMPENSATE,
					flowElement.getId(), flowElement.getName(),
					compensatingExecution.getId(), compensatingExecution.getProcessInstanceId(),
					compensatingExecution.getProcessDefinitionId(), compensatingExecution.getBusinessKey(), flowElement));
		}
		// Continuation is only planned, after the history record and the event, so both exist
		// before the compensation node runs.
		Context.getAgenda().planContinueProcessOperation(compensatingExecution);
	}

	/**
	 * 为执行实例当前所在的补偿节点记一条历史活动，并作为执行实例的当前活动实例。
	 */
	public HistoricActivityInstanceEntity recordActivity(ExecutionEntity execution, FlowElement flowElement, CommandContext commandContext) {
		// Setting the element first means the execution handed to the history manager already
		// stands on this node.
		execution.setCurrentFlowElement(flowElement);
		HistoricActivityInstanceEntity activityInstance = commandContext.getHistoryManager().createHistoricActivityInstanceEntity(execution);
		// Links the execution to the new history entry by its id.
		execution.setCurrentActInstId(activityInstance.getId());
		return activityInstance;
	}

}
