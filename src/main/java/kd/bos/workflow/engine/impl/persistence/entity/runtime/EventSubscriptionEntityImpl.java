/*
 * Stores an event subscription's fields in the underlying DynamicObject, one key per property, and
 * exposes them through annotated getters. The execution is cached in a field. It is looked up
 * lazily from the command context by executionId, and setting it also writes executionId and
 * processInstanceId. getPersistentState gathers the same stored values into a map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 事件订阅（实体 wf_eventsubscription）。各类订阅共用一张表，由 eventType 区分，子类只固定 eventType。
 */
public class EventSubscriptionEntityImpl extends AbstractEntity implements EventSubscriptionEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Cached execution. It is not part of getPersistentState, and is filled on the first
	 * getExecution call or by setExecution.
	 */
	protected ExecutionEntity execution;

	public EventSubscriptionEntityImpl() {
	}

	public EventSubscriptionEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * 所有订阅子类都存放在同一实体中
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_eventsubscription";
	}

	@Override
	public Object getPersistentState() {
		// Snapshot of the stored fields keyed by property name. It leaves out createDate and
		// modifyDate, which the manager does select.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put("eventType", getEventType());
		persistentState.put("eventName", getEventName());
		persistentState.put("executionId", getExecutionId());
		persistentState.put("processInstanceId", getProcessInstanceId());
		persistentState.put("activityId", getActivityId());
		persistentState.put("configuration", getConfiguration());
		persistentState.put("processDefinitionId", getProcessDefinitionId());
		persistentState.put("version", getVersion());
		persistentState.put("biztraceno", getBizTraceNo());
		persistentState.put("businessKey", getBusinesskey());
		persistentState.put("entityNumber", getEntityNumber());
		return persistentState;
	}

	@Override
	public ExecutionEntity getExecution() {
		// Loads only when nothing is cached and executionId is set, which needs an active command
		// context; with no execution id the result stays null. Once loaded, later calls reuse the
		// same object.
		if (execution == null && WfUtils.isNotEmpty(getExecutionId())) {
			execution = Context.getCommandContext().getExecutionEntityManager().findById(getExecutionId());
		}
		return execution;
	}

	@Override
	public void setExecution(ExecutionEntity execution) {
		this.execution = execution;
		// A null execution clears the cache but leaves the stored executionId and
		// processInstanceId untouched.
		if (execution != null) {
			setExecutionId(execution.getId());
			setProcessInstanceId(execution.getProcessInstanceId());
		}
	}

	@SimplePropertyAttribute(name = "eventType")
	@Override
	public String getEventType() {
		return dynamicObject.getString("eventType");
	}

	@Override
	public void setEventType(String eventType) {
		dynamicObject.set("eventType", eventType);
	}

	@SimplePropertyAttribute(name = "eventName")
	@Override
	public String getEventName() {
		return dynamicObject.getString("eventName");
	}

	@Override
	public void setEventName(String eventName) {
		dynamicObject.set("eventName", eventName);
	}

	@SimplePropertyAttribute(name = "executionId")
	@Override
	public Long getExecutionId() {
		// Id getters pass the stored long through normalizeId before returning it.
		return normalizeId(dynamicObject.getLong("executionId"));
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set("executionId", executionId);
	}

	@SimplePropertyAttribute(name = "processInstanceId")
	@Override
	public Long getProcessInstanceId() {
		return normalizeId(dynamicObject.getLong("processInstanceId"));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	@SimplePropertyAttribute(name = "activityId")
	@Override
	public String getActivityId() {
		return dynamicObject.getString("activityId");
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set("activityId", activityId);
	}

	@SimplePropertyAttribute(name = "configuration")
	@Override
	public String getConfiguration() {
		return dynamicObject.getString("configuration");
	}

	@Override
	public void setConfiguration(String configuration) {
		dynamicObject.set("configuration", configuration);
	}

	@SimplePropertyAttribute(name = "processDefinitionId")
	@Override
	public Long getProcessDefinitionId() {
		return normalizeId(dynamicObject.getLong("processDefinitionId"));
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set("processDefinitionId", processDefinitionId);
	}

	@SimplePropertyAttribute(name = "version")
	@Override
	public String getVersion() {
		return dynamicObject.getString("version");
	}

	@Override
	public void setVersion(String version) {
		dynamicObject.set("version", version);
	}

	@SimplePropertyAttribute(name = "biztraceno")
	@Override
	public String getBizTraceNo() {
		return dynamicObject.getString("biztraceno");
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set("biztraceno", bizTraceNo);
	}

	@SimplePropertyAttribute(name = "businessKey")
	@Override
	public String getBusinesskey() {
		return dynamicObject.getString("businessKey");
	}

	@Override
	public void setBusinesskey(String businessKey) {
		dynamicObject.set("businessKey", businessKey);
	}

	@SimplePropertyAttribute(name = "entityNumber")
	@Override
	public String getEntityNumber() {
		return dynamicObject.getString("entityNumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entityNumber", entityNumber);
	}
}
