/*
 * Static factory for the engine's events. Each method creates the concrete event, copies in the
 * ids it is given and returns it as an ActivitiEvent. Entity-based events go through
 * populateEventWithEntity, which checks for Job first, then DelegateExecution, then TaskInfo; an
 * entity matching none of these leaves the ids and business key null. The async message overloads
 * chain, with the job form expanding the job's fields into the long form. Coordinate,
 * coordinate-transfer and delegate task events are handed wholly to their own constructors.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Builds the events the engine dispatches. Entity events take the execution, instance,
 * definition and bill ids from the entity when it is an execution, a task or a job.
 */
public class ActivitiEventBuilder {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private ActivitiEventBuilder() {
	}

	public static ActivitiEvent createEntityEvent(ActivitiEventType type, Object entity) {
		ActivitiEntityEventImpl newEvent = new ActivitiEntityEventImpl(entity, type);
		// Fills execution, instance and definition ids and the business key from the entity; the
		// constructor has already rejected a null entity.
		populateEventWithEntity(newEvent, entity);
		return newEvent;
	}

	/** An entity event whose execution, instance and definition ids are given rather than read from the entity. */
	public static ActivitiEvent createEntityEvent(ActivitiEventType type, Object entity, Long executionId,
			Long processInstanceId, Long processDefinitionId) {
		// There is no populateEventWithEntity call here, so the given ids win even when the entity
		// could supply its own, and the business key stays null.
		ActivitiEntityEventImpl newEvent = new ActivitiEntityEventImpl(entity, type);
		newEvent.setExecutionId(executionId);
		newEvent.setProcessInstanceId(processInstanceId);
		newEvent.setProcessDefinitionId(processDefinitionId);
		return newEvent;
	}

	@SuppressWarnings("rawtypes")
	public static ActivitiEvent createEntityWithVariablesEvent(ActivitiEventType type, Object entity, Map variables, boolean localScope) {
		ActivitiEntityWithVariablesEventImpl newEvent = new ActivitiEntityWithVariablesEventImpl(entity, variables, localScope, type);
		populateEventWithEntity(newEvent, entity);
		return newEvent;
	}

	@SuppressWarnings("rawtypes")
	public static ActivitiEvent createProcessStartedEvent(Object entity, Map variables, boolean localScope) {
		// No event type is passed here, unlike the other entity builders.
		ActivitiProcessStartedEventImpl newEvent = new ActivitiProcessStartedEventImpl(entity, variables, localScope);
		populateEventWithEntity(newEvent, entity);
		return newEvent;
	}

	/**
	 * The activity type is the node's type; the behaviour class is that of the node's behaviour,
	 * when it has one.
	 */
	public static ActivitiEvent createActivityEvent(ActivitiEventType type, String activityId, String activityName,
			Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey, FlowElement flowElement) {
		// This builder sets businessKey, whereas createActivityCancelledEvent leaves it null.
		ActivitiActivityEventImpl newEvent = new ActivitiActivityEventImpl(type);
		newEvent.setActivityId(activityId);
		newEvent.setActivityName(activityName);
		newEvent.setExecutionId(executionId);
		newEvent.setProcessInstanceId(processInstanceId);
		newEvent.setProcessDefinitionId(processDefinitionId);
		newEvent.setBusinessKey(businessKey);
		// A null flow element leaves the type and behaviour class null. An element that is not a
		// FlowNode, or a FlowNode without behaviour, still gets its type but no behaviour class.
		// For example, a node whose behaviour is an instance of class com.x.Y gets behaviorClass
		// "com.x.Y".
		if (flowElement != null) {
			newEvent.setActivityType(flowElement.getType());
			if (flowElement instanceof FlowNode && ((FlowNode) flowElement).getBehavior() != null) {
				newEvent.setBehaviorClass(((FlowNode) flowElement).getBehavior().getClass().getName());
			}
		}
		return newEvent;
	}

	public static ActivitiEvent createActivityCancelledEvent(String activityId, String activityName, Long executionId,
			Long processInstanceId, Long processDefinitionId, String activityType, Object cause) {
		ActivitiActivityCancelledEventImpl newEvent = new ActivitiActivityCancelledEventImpl();
		newEvent.setActivityId(activityId);
		newEvent.setActivityName(activityName);
		newEvent.setExecutionId(executionId);
		newEvent.setProcessInstanceId(processInstanceId);
		newEvent.setProcessDefinitionId(processDefinitionId);
		// The activity type is taken here as given text rather than read from a flow element, and
		// no behaviour class is set.
		newEvent.setActivityType(activityType);
		newEvent.setCause(cause);
		return newEvent;
	}

	public static ActivitiEvent createCancelledEvent(Long executionId, Long processInstanceId, Long processDefinitionId,
			Object cause, String businessKey) {
		// Process-level cancel: no activity fields are filled, and the cause is stored as given.
		ActivitiCancelledEventImpl newEvent = new ActivitiCancelledEventImpl();
		newEvent.setExecutionId(executionId);
		newEvent.setProcessInstanceId(processInstanceId);
		newEvent.setProcessDefinitionId(processDefinitionId);
		newEvent.setCause(cause);
		newEvent.setBusinessKey(businessKey);
		return newEvent;
	}

	/**
	 * Message event about a job: the message name is the job handler type and the data its
	 * configuration (or any text the caller gives).
	 */
	public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String messageName, String messageData, AbstractJobEntity job) {
		// Delegates with a null cause.
		return createAsyncMessageEvent(type, messageName, messageData, job, null);
	}

	public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String messageName, String messageData,
			AbstractJobEntity job, Throwable cause) {
		// Every id is read from the job, so a null job throws NullPointerException before any
		// event exists. The job's element id becomes the event's activity id.
		return createAsyncMessageEvent(type, messageName, messageData, job.getElementId(), job.getExecutionId(),
				job.getProcessInstanceId(), job.getProcessDefinitionId(), job.getBusinessKey(), job.getId(),
				job.getEntityNumber(), cause);
	}

	public static ActivitiEvent createAsyncMessageEvent(ActivitiEventType type, String messageName, Object messageData,
			String activityId, Long executionId, Long processInstanceId, Long processDefinitionId, String businessKey,
			Long jobId, String entityNumber, Throwable cause) {
		// messageData is typed Object in this overload, so non-text data can be passed directly;
		// the other two overloads narrow it to String.
		ActivitiAsyncMessageEvent newEvent = new ActivitiAsyncMessageEvent(type);
		newEvent.setMessageName(messageName);
		newEvent.setMessageData(messageData);
		newEvent.setActivityId(activityId);
		newEvent.setExecutionId(executionId);
		newEvent.setProcessInstanceId(processInstanceId);
		newEvent.setProcessDefinitionId(processDefinitionId);
		newEvent.setBusinessKey(businessKey);
		newEvent.setJobId(jobId);
		newEvent.setEntityNumber(entityNumber);
		// cause may be null, as it is when the four-argument overload is used.
		newEvent.setCause(cause);
		return newEvent;
	}

	public static ActivitiEvent createCoordinateTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
			List<Long> coordinateInitiatorIds, List<Long> coordinateUserIds, ILocaleString coordinateOpinion,
			TaskCoordinateScene coordinateScene) {
		// Unlike the entity events, nothing is populated here: the task entity, id lists, opinion
		// and scene go straight to the constructor.
		return new CoordinateTaskEventImpl(type, taskEntity, coordinateInitiatorIds, coordinateUserIds, coordinateOpinion, coordinateScene);
	}

	public static ActivitiEvent createCoordinateTransferTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
			List<Long> coordinateUserIds, List<Long> coordinateTransferIds, ILocaleString transferOpinion,
			TaskCoordinateScene coordinateScene) {
		return new CoordinateTransferTaskEventImpl(type, taskEntity, coordinateUserIds, coordinateTransferIds, transferOpinion, coordinateScene);
	}

	public static ActivitiEvent createDelegateTaskEvent(ActivitiEventType type, TaskEntity taskEntity,
			List<DelegateTaskEventProperties> eventProperties, String triggerScene) {
		// The trigger scene and the per-delegation properties list are passed through as given.
		return new DelegateTaskEventImpl(type, taskEntity, eventProperties, triggerScene);
	}

	/**
	 * Only the first matching type is used, so an entity implementing more than one of these types
	 * takes the Job branch first, then the execution branch. The copied values are Longs and
	 * Strings, so later changes to the entity's fields do not alter the event.
	 */
	private static void populateEventWithEntity(ActivitiEventImpl event, Object entity) {
		if (entity instanceof Job) {
			Job job = (Job) entity;
			event.setExecutionId(job.getExecutionId());
			event.setProcessInstanceId(job.getProcessInstanceId());
			event.setProcessDefinitionId(job.getProcessDefinitionId());
			event.setBusinessKey(job.getBusinessKey());
		} else if (entity instanceof DelegateExecution) {
			DelegateExecution execution = (DelegateExecution) entity;
			event.setExecutionId(execution.getId());
			event.setProcessInstanceId(execution.getProcessInstanceId());
			event.setProcessDefinitionId(execution.getProcessDefinitionId());
			event.setBusinessKey(execution.getBusinessKey());
		} else if (entity instanceof TaskInfo) {
			TaskInfo task = (TaskInfo) entity;
			event.setExecutionId(task.getExecutionId());
			event.setProcessInstanceId(task.getProcessInstanceId());
			event.setProcessDefinitionId(task.getProcessDefinitionId());
			event.setBusinessKey(task.getBusinessKey());
		}
	}
}
