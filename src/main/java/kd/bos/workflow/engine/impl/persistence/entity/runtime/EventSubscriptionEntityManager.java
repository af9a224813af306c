/*
 * Declares how event subscriptions are created, found by execution, process instance, trace number
 * or business key, dispatched to handlers, and removed per process definition. The insert methods
 * fill a subscription from an execution and save it. createSignalEventSubscription only builds an
 * unsaved signal subscription.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 事件订阅的管理类
 */
public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

	SignalEventSubscriptionEntity createSignalEventSubscription();

	/**
	 * 为执行实例登记消息事件订阅（事件子流程的消息启动事件）
	 */
	MessageEventSubscriptionEntity insertMessageEvent(String messageName, ExecutionEntity execution);

	/**
	 * 为等待节点登记等待事件订阅
	 */
	WaitEventSubscriptionEntity insertWaitEventSubscription(ExecutionEntity execution, String activityId, String eventName);

	/**
	 * 为单据任务节点登记等待关闭事件订阅
	 */
	WaitActionsEventSubscriptionEntity insertWaitActionsEventSubscription(ExecutionEntity execution, String activityId,
			String eventName);

	/**
	 * 交给订阅类型对应的事件处理器处理
	 */
	void eventReceived(EventSubscriptionEntity eventSubscription, Object payload, boolean processASync);

	List<EventSubscriptionEntity> findEventSubscriptionsByExecution(Long executionId);

	List<EventSubscriptionEntity> findEventSubscriptionsByNameAndProcessInstanceId(String eventType, String eventName,
			Long processInstanceId);

	List<EventSubscriptionEntity> findEventSubscriptionsByNameAndBizTraceNo(String eventType, String eventName,
			String bizTraceNo);

	List<EventSubscriptionEntity> findMessageEventSubscriptionsByBusinessKey(String businessKey, String messageName);

	List<CompensateEventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(
			Long processInstanceId, String activityId);

	/**
	 * Narrows the compensate subscriptions of one instance and activity further, to the given
	 * business keys.
	 */
	List<EventSubscriptionEntity> findCompensateEventSubscriptionsByProcessInstanceIdPksAndActivityId(
			Long processInstanceId, List<String> businessKeys, String activityId);

	void deleteEventSubscriptionsByProcessDefinitionId(Long processDefinitionId);
}
