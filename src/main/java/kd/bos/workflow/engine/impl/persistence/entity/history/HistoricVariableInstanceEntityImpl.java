/*
 * Historic variable record backed by a DynamicObject: each getter and setter reads or writes one
 * property of it, id getters pass values through normalizeId, and getPersistentState copies the
 * stored fields into a fresh map. The value is decoded lazily. getVariableType resolves the type
 * from the stored type name through the current engine configuration, and getValue asks that type
 * to build the value from this entity, keeping the result in cachedValue.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.variable.VariableType;

/**
 * 历史变量（实体 wf_hivarinst）：保存变量的最新值，值字段与运行时变量相同
 */
public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME = "name";
	private static final String EXECUTIONID = "executionId";
	private static final String TASKID = "taskId";

	/**
	 * Either set directly or resolved lazily. Only its type name is stored, and that name is what
	 * goes into the persistent state.
	 */
	protected VariableType variableType;

	/**
	 * Holds the last decoded value. For a non-cachable type it is overwritten on every getValue
	 * call.
	 */
	protected Object cachedValue;

	public HistoricVariableInstanceEntityImpl() {
	}

	public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_hivarinst";
	}

	@Override
	public Object getPersistentState() {
		// Contains the id, name, type name, the instance/execution/task/activity-instance ids,
		// time and the raw value columns. cachedValue and the VariableType object are not
		// included.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put(NAME, getName_2());
		persistentState.put(HistoryConstants.VARIABLETYPE, getTypeName());
		persistentState.put(HistoryConstants.PROCESSINSTANCEID, getProcessInstanceId());
		persistentState.put(EXECUTIONID, getExecutionId());
		persistentState.put(TASKID, getTaskId());
		persistentState.put(HistoryConstants.ACTINSTID, getActInstId());
		persistentState.put(HistoryConstants.TIME, getTime());
		persistentState.put(HistoryConstants.LONGVALUE, getLongValue());
		persistentState.put(HistoryConstants.DOUBLEVALUE, getDoubleValue());
		persistentState.put(HistoryConstants.TEXTVALUE, getTextValue());
		persistentState.put(HistoryConstants.TEXTVALUE2, getTextValue2());
		return persistentState;
	}

	/**
	 * 类型未设置时按类型名从引擎的变量类型中取
	 */
	@Override
	public VariableType getVariableType() {
		// Resolves at most once: after a successful lookup the field is non-null and later calls
		// skip the lookup. With no type name or no engine configuration in context it returns
		// null, and getValue then returns whatever cachedValue holds.
		if (variableType == null && getTypeName() != null && Context.getProcessEngineConfiguration() != null) {
			variableType = Context.getProcessEngineConfiguration().getVariableTypes().getVariableType(getTypeName());
		}
		return variableType;
	}

	@Override
	public void setVariableType(VariableType variableType) {
		this.variableType = variableType;
		// A null type clears the field but leaves the stored type name, so a later getVariableType
		// can resolve it again from that name.
		if (variableType != null) {
			setTypeName(variableType.getTypeName());
		}
	}

	@Override
	public Object getValue() {
		VariableType type = getVariableType();
		// A cachable type decodes once and reuses cachedValue. A non-cachable type decodes on
		// every call. A cachable value that decodes to null is decoded again next time, because
		// null counts as not cached.
		if (type != null && (!type.isCachable() || cachedValue == null)) {
			cachedValue = type.getValue(this);
		}
		return cachedValue;
	}

	@Override
	public Object getCachedValue() {
		return cachedValue;
	}

	@Override
	public void setCachedValue(Object cachedValue) {
		this.cachedValue = cachedValue;
	}

	@Override
	public String getVariableName() {
		return getName_2();
	}

	@Override
	public String getVariableTypeName() {
		return getTypeName();
	}

	@SimplePropertyAttribute(name = NAME)
	@Override
	public String getName_2() {
		return dynamicObject.getString(NAME);
	}

	@Override
	public void setName(String name) {
		dynamicObject.set(NAME, name);
	}

	@SimplePropertyAttribute(name = HistoryConstants.VARIABLETYPE)
	@Override
	public String getTypeName() {
		return dynamicObject.getString(HistoryConstants.VARIABLETYPE);
	}

	@Override
	public void setTypeName(String typeName) {
		dynamicObject.set(HistoryConstants.VARIABLETYPE, typeName);
	}

	@SimplePropertyAttribute(name = HistoryConstants.PROCESSINSTANCEID)
	@Override
	public Long getProcessInstanceId() {
		// The id getters all pass the raw long through normalizeId, so they share its handling of
		// unset ids.
		return normalizeId(dynamicObject.getLong(HistoryConstants.PROCESSINSTANCEID));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set(HistoryConstants.PROCESSINSTANCEID, processInstanceId);
	}

	@SimplePropertyAttribute(name = EXECUTIONID)
	@Override
	public Long getExecutionId() {
		return normalizeId(dynamicObject.getLong(EXECUTIONID));
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set(EXECUTIONID, executionId);
	}

	@SimplePropertyAttribute(name = TASKID)
	@Override
	public Long getTaskId() {
		return normalizeId(dynamicObject.getLong(TASKID));
	}

	@Override
	public void setTaskId(Long taskId) {
		dynamicObject.set(TASKID, taskId);
	}

	@SimplePropertyAttribute(name = HistoryConstants.ACTINSTID)
	@Override
	public Long getActInstId() {
		return normalizeId(dynamicObject.getLong(HistoryConstants.ACTINSTID));
	}

	@Override
	public void setActInstId(Long actInstId) {
		dynamicObject.set(HistoryConstants.ACTINSTID, actInstId);
	}

	@SimplePropertyAttribute(name = HistoryConstants.TIME)
	@Override
	public Date getTime() {
		return dynamicObject.getDate(HistoryConstants.TIME);
	}

	@Override
	public void setTime(Date time) {
		dynamicObject.set(HistoryConstants.TIME, time);
	}

	@SimplePropertyAttribute(name = HistoryConstants.LONGVALUE)
	@Override
	public Long getLongValue() {
		// Read as a generic Number so any numeric type the DynamicObject holds converts to long.
		// An absent value stays null.
		Object value = dynamicObject.get(HistoryConstants.LONGVALUE);
		return value == null ? null : ((Number) value).longValue();
	}

	@Override
	public void setLongValue(Long longValue) {
		dynamicObject.set(HistoryConstants.LONGVALUE, longValue);
	}

	@SimplePropertyAttribute(name = HistoryConstants.DOUBLEVALUE)
	@Override
	public Double getDoubleValue() {
		// Converted in the same way as the long value, and an absent value stays null rather than
		// becoming 0.0.
		Object value = dynamicObject.get(HistoryConstants.DOUBLEVALUE);
		return value == null ? null : ((Number) value).doubleValue();
	}

	@Override
	public void setDoubleValue(Double doubleValue) {
		dynamicObject.set(HistoryConstants.DOUBLEVALUE, doubleValue);
	}

	@SimplePropertyAttribute(name = HistoryConstants.TEXTVALUE)
	@Override
	public String getTextValue() {
		return dynamicObject.getString(HistoryConstants.TEXTVALUE);
	}

	@Override
	public void setTextValue(String textValue) {
		dynamicObject.set(HistoryConstants.TEXTVALUE, textValue);
	}

	@SimplePropertyAttribute(name = HistoryConstants.TEXTVALUE2)
	@Override
	public String getTextValue2() {
		return dynamicObject.getString(HistoryConstants.TEXTVALUE2);
	}

	@Override
	public void setTextValue2(String textValue2) {
		dynamicObject.set(HistoryConstants.TEXTVALUE2, textValue2);
	}
}
