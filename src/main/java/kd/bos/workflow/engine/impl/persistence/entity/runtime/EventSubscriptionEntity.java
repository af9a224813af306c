/*
 * Declares a stored event subscription: the event it waits for, where it sits in a running
 * process, and the business data copied from its process instance. getExecution and setExecution
 * link it to the live execution, while the id setters store only the keys.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 事件订阅：流程定义或执行实例在某个节点上等待的事件（信号、消息、等待事件、补偿等，按 eventType 区分）
 */
public interface EventSubscriptionEntity extends Entity {

	String getEventType();

	void setEventType(String eventType);

	String getEventName();

	void setEventName(String eventName);

	Long getExecutionId();

	void setExecutionId(Long executionId);

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	String getActivityId();

	void setActivityId(String activityId);

	String getConfiguration();

	void setConfiguration(String configuration);

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	String getVersion();

	void setVersion(String version);

	String getBizTraceNo();

	void setBizTraceNo(String bizTraceNo);

	String getBusinesskey();

	void setBusinesskey(String businessKey);

	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	ExecutionEntity getExecution();

	void setExecution(ExecutionEntity execution);
}
