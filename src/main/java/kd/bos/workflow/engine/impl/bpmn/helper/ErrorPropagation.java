package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiActivityEventImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Hands a business error of a node to what catches it: first a compensation configured for the
 * error, then an error boundary event on the node whose error code is the error's (or one with no
 * code, which catches every error). The boundary event is triggered on its waiting execution.
 */
public class ErrorPropagation {

	private static final Log logger = LogFactory.getLog(ErrorPropagation.class);

	private ErrorPropagation() {
	}

	public static boolean propagateError(BpmnError error, DelegateExecution execution) {
		return propagateError(error, execution, null);
	}

	/**
	 * @param cause the exception the error came from, for the log
	 * @return whether something caught the error
	 */
	public static boolean propagateError(BpmnError error, DelegateExecution execution, Exception cause) {
		CommandContext commandContext = Context.getCommandContext();
		// A compensation that handles the error takes precedence: boundary events are then not
		// looked at.
		if (BoundaryCompensationHelper.triggerCompensation(error, execution, commandContext)) {
			return true;
		}
		FlowElement currentFlowElement = execution.getCurrentFlowElement();
		// Without a current element the error is reported as not caught.
		if (currentFlowElement == null) {
			return false;
		}
		// The node itself, then each sub process around it, until one catches the error.
		BoundaryEvent boundaryEvent = null;
		FlowElement catchingElement = currentFlowElement;
		// The search moves outward through the enclosing sub processes and stops at the first
		// element with a matching or catch-all boundary event.
		while (catchingElement != null && boundaryEvent == null) {
			boundaryEvent = findErrorBoundaryEvent(execution, catchingElement.getId(), error.getErrorNumber());
			if (boundaryEvent == null) {
				catchingElement = catchingElement.getSubProcess();
			}
		}
		if (boundaryEvent == null) {
			return false;
		}
		ExecutionEntity boundaryExecution = findBoundaryExecution((ExecutionEntity) execution, boundaryEvent.getId());
		if (boundaryExecution == null) {
			// When the event has no waiting execution, the error counts as not caught, and outer
			// sub processes are not tried.
			logger.debug(String.format("error boundary event %s of node %s has no waiting execution", boundaryEvent.getId(), catchingElement.getId()));
			return false;
		}
		logger.debug(String.format("error %s of node %s caught by boundary event %s", error.getErrorNumber(), catchingElement.getId(),
				boundaryEvent.getId()));
		// The code is set on the boundary execution before it is triggered, so what follows the
		// event can read it.
		boundaryExecution.setVariableLocal("errorCode", error.getErrorNumber());
		if (commandContext.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			ActivitiActivityEventImpl event = new ActivitiActivityEventImpl(ActivitiEventType.NODE_ENTERBOUNDARYERROR);
			// The event names the failing node, not the element that caught the error.
			event.setActivityId(currentFlowElement.getId());
			event.setActivityName(currentFlowElement.getName());
			event.setActivityType(currentFlowElement.getType());
			event.setExecutionId(execution.getId());
			event.setProcessInstanceId(execution.getProcessInstanceId());
			event.setProcessDefinitionId(execution.getProcessDefinitionId());
			event.setBusinessKey(execution.getBusinessKey());
			commandContext.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(event);
		}
		// The boundary path runs through the agenda after this method returns true.
		Context.getAgenda().planTriggerExecutionOperation(boundaryExecution);
		return true;
	}

	/**
	 * The error boundary event on the node for the error code: one with that code, else one with
	 * no code.
	 */
	private static BoundaryEvent findErrorBoundaryEvent(DelegateExecution execution, String activityId, String errorCode) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		if (process == null) {
			return null;
		}
		BoundaryEvent catchAll = null;
		for (BoundaryEvent boundaryEvent : process.findFlowElementsOfType(BoundaryEvent.class, true)) {
			if (!activityId.equals(boundaryEvent.getAttachedToRefId())) {
				continue;
			}
			for (EventDefinition definition : boundaryEvent.getEventDefinitions()) {
				if (definition instanceof ErrorEventDefinition) {
					String code = ((ErrorEventDefinition) definition).getErrorCode();
					// An exact code returns at once, so it beats a catch-all whatever their order.
					// Among several catch-alls the last one wins. Example: with A (no code) and B
					// ("E1"), E1 goes to B and E2 to A.
					if (code == null || code.isEmpty()) {
						catchAll = boundaryEvent;
					} else if (code.equals(errorCode)) {
						return boundaryEvent;
					}
				}
			}
		}
		return catchAll;
	}

	/**
	 * The execution waiting on the boundary event: a child of the execution or of one of its
	 * ancestors that is at the boundary event.
	 */
	private static ExecutionEntity findBoundaryExecution(ExecutionEntity execution, String boundaryEventId) {
		ExecutionEntity found = null;
		ExecutionEntity current = execution;
		// Each level's children are checked, starting at the execution itself; the nearest level
		// with a match wins.
		while (found == null && current != null) {
			found = findChildAt(current, boundaryEventId);
			current = current.getParent();
		}
		return found;
	}

	private static ExecutionEntity findChildAt(ExecutionEntity parent, String activityId) {
		List<ExecutionEntity> children = Context.getCommandContext().getExecutionEntityManager()
				.findChildExecutionsByParentExecutionId(parent.getId());
		if (children != null) {
			for (ExecutionEntity child : children) {
				// Children are matched by activity id, and the first match is returned.
				if (activityId.equals(child.getActivityId())) {
					return child;
				}
			}
		}
		return null;
	}
}
