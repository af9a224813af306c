/*
 * Keeps one runtime variable on a DynamicObject, with the value spread over long, double and two
 * text properties, and leaves encoding and decoding to a VariableType. setValue has the type write
 * those properties and stores its type name; getValue has the type rebuild the object from them
 * and caches the result. The VariableType itself is only a field: a freshly wrapped DynamicObject
 * has a null type until setType is called, and until then neither getValue nor setValue touches
 * storage. getPersistentState reports every stored property, and forceUpdate can mark it changed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityConstants.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.variable.VariableType;

/**
 * 运行时变量（实体 wf_variableinstance）。值按变量类型写入长整型、双精度或文本字段，读出时由类型解析。
 */
public class VariableInstanceEntityImpl extends AbstractEntity implements VariableInstanceEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not stored in the DynamicObject; while it is null, getValue returns only cachedValue and
	 * setValue writes nothing to storage.
	 */
	protected VariableType type;

	/**
	 * Holds the last value set or decoded; for a cachable type it replaces reads from storage
	 * until it is overwritten.
	 */
	protected Object cachedValue;

	/**
	 * Set by forceUpdate and never cleared in this class, so after that call every later
	 * getPersistentState carries the marker.
	 */
	protected boolean forcedUpdate;

	public VariableInstanceEntityImpl() {
	}

	public VariableInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put(NAME, getName_2());
		persistentState.put(TYPENAME, getTypeName());
		persistentState.put(PROCESSINSTANCEID, getProcessInstanceId());
		persistentState.put(EXECUTIONID, getExecutionId());
		persistentState.put(TASKID, getTaskId());
		persistentState.put(ACTINSTID, getActInstId());
		persistentState.put(LONGVALUE, getLongValue());
		persistentState.put(DOUBLEVALUE, getDoubleValue());
		persistentState.put(TEXTVALUE, getTextValue());
		persistentState.put(TEXTVALUE2, getTextValue2());
		// The extra key makes this map differ from any snapshot taken before forceUpdate, even
		// when no stored property changed.
		if (forcedUpdate) {
			persistentState.put("forcedUpdate", Boolean.TRUE);
		}
		return persistentState;
	}

	@Override
	public void forceUpdate() {
		forcedUpdate = true;
	}

	@Override
	public void setExecution(ExecutionEntity execution) {
		// Copies only the execution and process instance ids; the task and activity instance ids
		// keep their current values.
		setExecutionId(execution.getId());
		setProcessInstanceId(execution.getProcessInstanceId());
	}

	@Override
	public VariableType getType() {
		return type;
	}

	@Override
	public void setType(VariableType type) {
		this.type = type;
	}

	/**
	 * 可缓存的类型只解析一次
	 */
	@Override
	public Object getValue() {
		// Example: a non-cachable type decodes from storage on every call; a cachable type decodes
		// once and then reuses the cache, but a cached null is decoded again each time; with a
		// null type the cache is returned as is.
		if (type != null && (!type.isCachable() || cachedValue == null)) {
			cachedValue = type.getValue(this);
		}
		return cachedValue;
	}

	/**
	 * 按当前变量类型写入存储字段，并同步类型名
	 */
	@Override
	public void setValue(Object value) {
		if (type != null) {
			// The type writes the value into the storage properties it uses, and its name then
			// goes into the typename property.
			type.setValue(value, this);
			setTypeName(type.getTypeName());
		}
		// The cache is set even when type is null, so getValue then returns this value although
		// nothing was written to storage.
		cachedValue = value;
	}

	@Override
	public Object getCachedValue() {
		return cachedValue;
	}

	@Override
	public void setCachedValue(Object cachedValue) {
		this.cachedValue = cachedValue;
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

	@SimplePropertyAttribute(name = TYPENAME)
	@Override
	public String getTypeName() {
		return dynamicObject.getString(TYPENAME);
	}

	@Override
	public void setTypeName(String typeName) {
		dynamicObject.set(TYPENAME, typeName);
	}

	@SimplePropertyAttribute(name = PROCESSINSTANCEID)
	@Override
	public Long getProcessInstanceId() {
		return normalizeId(dynamicObject.getLong(PROCESSINSTANCEID));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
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

	@SimplePropertyAttribute(name = ACTINSTID)
	@Override
	public Long getActInstId() {
		return normalizeId(dynamicObject.getLong(ACTINSTID));
	}

	@Override
	public void setActInstId(Long actInstId) {
		dynamicObject.set(ACTINSTID, actInstId);
	}

	/**
	 * 按对象读取，未赋值时为 null
	 */
	@SimplePropertyAttribute(name = LONGVALUE)
	@Override
	public Long getLongValue() {
		Object value = dynamicObject.get(LONGVALUE);
		// Reads the raw object instead of calling getLong, so an unset property stays null; any
		// Number is widened, for example Integer 5 becomes 5L.
		return value == null ? null : ((Number) value).longValue();
	}

	@Override
	public void setLongValue(Long longValue) {
		dynamicObject.set(LONGVALUE, longValue);
	}

	@SimplePropertyAttribute(name = DOUBLEVALUE)
	@Override
	public Double getDoubleValue() {
		Object value = dynamicObject.get(DOUBLEVALUE);
		// Same approach as the long value: null stays null and any Number is widened to double.
		return value == null ? null : ((Number) value).doubleValue();
	}

	@Override
	public void setDoubleValue(Double doubleValue) {
		dynamicObject.set(DOUBLEVALUE, doubleValue);
	}

	@SimplePropertyAttribute(name = TEXTVALUE)
	@Override
	public String getTextValue() {
		return dynamicObject.getString(TEXTVALUE);
	}

	@Override
	public void setTextValue(String textValue) {
		dynamicObject.set(TEXTVALUE, textValue);
	}

	@SimplePropertyAttribute(name = TEXTVALUE2)
	@Override
	public String getTextValue2() {
		return dynamicObject.getString(TEXTVALUE2);
	}

	@Override
	public void setTextValue2(String textValue2) {
		dynamicObject.set(TEXTVALUE2, textValue2);
	}

	@Override
	public String toString() {
		// Uses the in-memory type field, not typename, so a loaded instance whose type was never
		// set prints "null".
		return "VariableInstanceEntity[id=" + getId() + ", name=" + getName_2() + ", type="
				+ (type != null ? type.getTypeName() : "null") + "]";
	}
}
