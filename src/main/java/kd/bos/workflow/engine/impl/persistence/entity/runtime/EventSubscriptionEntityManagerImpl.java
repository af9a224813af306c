/*
 * Persists and dispatches event subscriptions of several kinds that are kept in one entity. create
 * turns each row into the matching subclass according to eventType. Inserts and deletes keep the
 * owning execution's subscription counter in step. The insert helpers copy execution and
 * process-instance data through fillFromExecution before saving. eventReceived either schedules an
 * async start job or hands the subscription to the handler registered for its event type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WfTraceType;

/**
 * 事件订阅管理类：各类订阅同存一个实体，读出时按 eventType 还原为对应子类
 */
public class EventSubscriptionEntityManagerImpl extends AbstractEntityManager<EventSubscriptionEntity>
		implements EventSubscriptionEntityManager {

	/**
	 * Property names reused in the query filters below.
	 */
	private static final String EVENTTYPE = "eventType";
	private static final String EVENTNAME = "eventName";
	private static final String PROCESSINSTANCEID = "processInstanceId";
	private static final String ACTIVITYID = "activityId";

	public EventSubscriptionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EventSubscriptionEntity> getManagedEntityClass() {
		return EventSubscriptionEntityImpl.class;
	}

	@Override
	public List<Class<? extends EventSubscriptionEntity>> getManagedEntitySubClasses() {
		// The five concrete kinds that create can produce besides the base class.
		List<Class<? extends EventSubscriptionEntity>> subClasses = new ArrayList<Class<? extends EventSubscriptionEntity>>(5);
		subClasses.add(MessageEventSubscriptionEntityImpl.class);
		subClasses.add(SignalEventSubscriptionEntityImpl.class);
		subClasses.add(CompensateEventSubscriptionEntityImpl.class);
		subClasses.add(WaitEventSubscriptionEntityImpl.class);
		subClasses.add(WaitActionsEventSubscriptionEntityImpl.class);
		return subClasses;
	}

	@Override
	public String getEntityName() {
		return "wf_eventsubscription";
	}

	@Override
	public String getSelectFields() {
		return "id,eventType,eventName,executionId,processInstanceId,activityId,configuration,processDefinitionId,version,biztraceno,businessKey,entityNumber,createDate,modifyDate";
	}

	/**
	 * 按 eventType 还原为对应的订阅子类
	 */
	@Override
	public EventSubscriptionEntity create(DynamicObject dynamicObject) {
		String eventType = dynamicObject.getString(EVENTTYPE);
		EventSubscriptionEntity entity;
		// Chooses the class from the stored event type. For example, a row whose eventType equals
		// EVENT_TYPE_BILLCLOSE becomes a WaitActionsEventSubscriptionEntityImpl, and an
		// unrecognised or null type falls back to the base class.
		if (MessageEventSubscriptionEntityConstants.EVENT_TYPE.equals(eventType)) {
			entity = new MessageEventSubscriptionEntityImpl(dynamicObject);
		} else if (SignalEventSubscriptionEntityConstants.EVENT_TYPE.equals(eventType)) {
			entity = new SignalEventSubscriptionEntityImpl(dynamicObject);
		} else if (CompensateEventSubscriptionEntityConstants.EVENT_TYPE.equals(eventType)) {
			entity = new CompensateEventSubscriptionEntityImpl(dynamicObject);
		} else if (WaitEventSubscriptionEntityConstants.EVENT_TYPE.equals(eventType)) {
			entity = new WaitEventSubscriptionEntityImpl(dynamicObject);
		} else if (WaitEventSubscriptionEntityConstants.EVENT_TYPE_BILLCLOSE.equals(eventType)) {
			entity = new WaitActionsEventSubscriptionEntityImpl(dynamicObject);
		} else {
			entity = new EventSubscriptionEntityImpl(dynamicObject);
		}
		// Applied to every entity built here, whichever class was chosen.
		fixSpecialProp(entity);
		return entity;
	}

	@Override
	public SignalEventSubscriptionEntity createSignalEventSubscription() {
		// Returns an unsaved instance; the caller fills it and inserts it.
		return new SignalEventSubscriptionEntityImpl();
	}

	@Override
	public void insert(EventSubscriptionEntity entity, boolean fireCreateEvent) {
		super.insert(entity, fireCreateEvent);
		// Counts only subscriptions tied to an execution, and only when counting is on both
		// globally and for that execution. For example, a count of 2 becomes 3 after the row is
		// saved.
		if (entity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			// getExecution may load the execution by id. The cast requires the execution to
			// implement CountingExecutionEntity.
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) entity.getExecution();
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				executionEntity.setEventSubscriptionCount(executionEntity.getEventSubscriptionCount() + 1);
			}
		}
	}

	@Override
	public void delete(EventSubscriptionEntity entity, boolean fireDeleteEvent) {
		// Mirror of insert: the counter goes down before the row is removed, for example from 3
		// back to 2. A null entity skips counting.
		if (entity != null && entity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) entity.getExecution();
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				executionEntity.setEventSubscriptionCount(executionEntity.getEventSubscriptionCount() - 1);
			}
		}
		super.delete(entity, fireDeleteEvent);
	}

	@Override
	public MessageEventSubscriptionEntity insertMessageEvent(String messageName, ExecutionEntity execution) {
		MessageEventSubscriptionEntityImpl subscriptionEntity = new MessageEventSubscriptionEntityImpl();
		// Message subscriptions use the execution's current activity id rather than a passed-in
		// one.
		fillFromExecution(subscriptionEntity, execution, execution.getActivityId(), messageName);
		insert(subscriptionEntity);
		return subscriptionEntity;
	}

	@Override
	public WaitEventSubscriptionEntity insertWaitEventSubscription(ExecutionEntity execution, String activityId,
			String eventName) {
		WaitEventSubscriptionEntityImpl subscriptionEntity = new WaitEventSubscriptionEntityImpl();
		fillFromExecution(subscriptionEntity, execution, activityId, eventName);
		insert(subscriptionEntity);
		return subscriptionEntity;
	}

	@Override
	public WaitActionsEventSubscriptionEntity insertWaitActionsEventSubscription(ExecutionEntity execution,
			String activityId, String eventName) {
		WaitActionsEventSubscriptionEntityImpl subscriptionEntity = new WaitActionsEventSubscriptionEntityImpl();
		fillFromExecution(subscriptionEntity, execution, activityId, eventName);
		insert(subscriptionEntity);
		return subscriptionEntity;
	}

	protected void fillFromExecution(EventSubscriptionEntity subscriptionEntity, ExecutionEntity execution,
			String activityId, String eventName) {
		subscriptionEntity.setEventName(eventName);
		// setExecution also records executionId and processInstanceId. The execution must not be
		// null, since its process definition id is read next.
		subscriptionEntity.setExecution(execution);
		subscriptionEntity.setActivityId(activityId);
		subscriptionEntity.setProcessDefinitionId(execution.getProcessDefinitionId());
		ExecutionEntity processInstance = execution.getProcessInstance();
		// Without a process instance, the business key, entity number and trace number stay unset.
		if (processInstance != null) {
			subscriptionEntity.setBusinesskey(processInstance.getBusinessKey());
			subscriptionEntity.setEntityNumber(processInstance.getEntityNumber());
			subscriptionEntity.setBizTraceNo(processInstance.getBizTraceNo());
		}
	}

	/**
	 * 异步时不在此处理，而是建启动作业交给启动作业处理器，并记为当前追踪的子作业。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void eventReceived(EventSubscriptionEntity eventSubscription, Object payload, boolean processASync) {
		// On the async path the payload must be a Map or null to pass the cast. The job is
		// scheduled and, when a trace is active, recorded as its child job, and no handler runs
		// now.
		if (processASync) {
			JobManager jobManager = getCommandContext().getJobManager();
			JobEntity job = jobManager.createStartProcessEventJob(eventSubscription, (Map<String, Object>) payload);
			jobManager.scheduleAsyncJob(job);
			if (WfTraceType.get() != null) {
				WfTraceType.get().setChildJob(job.getId());
			}
			return;
		}
		// The handler is looked up by the subscription's event type; a type with no registered
		// handler throws WFException.
		EventHandler eventHandler = processEngineConfiguration.getEventHandler(eventSubscription.getEventType());
		if (eventHandler == null) {
			throw new WFException("Could not find an event handler for type " + eventSubscription.getEventType());
		}
		eventHandler.handleEvent(eventSubscription, payload, getCommandContext());
	}

	@Override
	public List<EventSubscriptionEntity> findEventSubscriptionsByExecution(Long executionId) {
		return findByQueryFilters(new QFilter[] { new QFilter("executionId", "=", executionId) });
	}

	@Override
	public List<EventSubscriptionEntity> findEventSubscriptionsByNameAndProcessInstanceId(String eventType,
			String eventName, Long processInstanceId) {
		return findByQueryFilters(new QFilter[] { new QFilter(EVENTTYPE, "=", eventType),
				new QFilter(EVENTNAME, "=", eventName), new QFilter(PROCESSINSTANCEID, "=", processInstanceId) });
	}

	@Override
	public List<EventSubscriptionEntity> findEventSubscriptionsByNameAndBizTraceNo(String eventType, String eventName,
			String bizTraceNo) {
		return findByQueryFilters(new QFilter[] { new QFilter(EVENTTYPE, "=", eventType),
				new QFilter(EVENTNAME, "=", eventName), new QFilter("biztraceno", "=", bizTraceNo) });
	}

	@Override
	public List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String businessKey,
			String messageName) {
		// Fixes the event type to message, so only message subscriptions are found.
		return findByQueryFilters(new QFilter[] {
				new QFilter(EVENTTYPE, "=", MessageEventSubscriptionEntityConstants.EVENT_TYPE),
				new QFilter(EVENTNAME, "=", messageName), new QFilter("businessKey", "=", businessKey) });
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<CompensateEventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
			Long processInstanceId, String activityId) {
		// create builds rows of the compensate type as CompensateEventSubscriptionEntityImpl,
		// which is why the untyped list is returned as the compensate list.
		List result = findByQueryFilters(new QFilter[] {
				new QFilter(EVENTTYPE, "=", CompensateEventSubscriptionEntityConstants.EVENT_TYPE),
				new QFilter(PROCESSINSTANCEID, "=", processInstanceId), new QFilter(ACTIVITYID, "=", activityId) });
		return result;
	}

	@Override
	public List<EventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(
			Long processInstanceId, List<String> businessKeys, String activityId) {
		return findByQueryFilters(new QFilter[] {
				new QFilter(EVENTTYPE, "=", CompensateEventSubscriptionEntityConstants.EVENT_TYPE),
				new QFilter(PROCESSINSTANCEID, "=", processInstanceId), new QFilter(ACTIVITYID, "=", activityId),
				new QFilter("businessKey", "in", businessKeys) });
	}

	@Override
	public void deleteEventSubscriptionsByProcessDefinitionId(Long processDefinitionId) {
		// Removes every subscription of the process definition through one filter.
		deleteByFilters(new QFilter[] { new QFilter("processDefinitionId", "=", processDefinitionId) });
	}
}
