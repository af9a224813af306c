/*
 * Keeps a data change-log record in a DynamicObject inherited from AbstractEntity. Each getter
 * reads, and each setter writes, one property under its ModelDataChangeLogEntityConstants key, so
 * a value that is set is read back from the same object. The modifier is the exception: it is read
 * back as a referenced object, and that object's primary key is returned. getPersistentState
 * gathers the six keyed values, including the inherited modify date, into a map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelDataChangeLogEntityImpl extends AbstractEntity implements ModelDataChangeLogEntity {

	public ModelDataChangeLogEntityImpl() {

	}

	/**
	 * Wraps the given dynamic object; every accessor then reads and writes that object.
	 */
	public ModelDataChangeLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = ModelDataChangeLogEntityConstants.PROCDEFID)
	public Long getProcdefId() {
		return dynamicObject.getLong(ModelDataChangeLogEntityConstants.PROCDEFID);
	}

	@Override
	public void setProcdefId(Long procdefId) {
		dynamicObject.set(ModelDataChangeLogEntityConstants.PROCDEFID, procdefId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelDataChangeLogEntityConstants.SCHEMEID)
	public Long getSchemeId() {
		return dynamicObject.getLong(ModelDataChangeLogEntityConstants.SCHEMEID);
	}

	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set(ModelDataChangeLogEntityConstants.SCHEMEID, schemeId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelDataChangeLogEntityConstants.RESOURCEID)
	public Long getResourceId() {
		return dynamicObject.getLong(ModelDataChangeLogEntityConstants.RESOURCEID);
	}

	@Override
	public void setResourceId(Long resourceId) {
		dynamicObject.set(ModelDataChangeLogEntityConstants.RESOURCEID, resourceId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelDataChangeLogEntityConstants.CONTENT)
	public String getContent() {
		return dynamicObject.getString(ModelDataChangeLogEntityConstants.CONTENT);
	}

	@Override
	public void setContent(String content) {
		dynamicObject.set(ModelDataChangeLogEntityConstants.CONTENT, content);
	}

	@Override
	@SimplePropertyAttribute(name = ModelDataChangeLogEntityConstants.MODIFIERID)
	public Long getModifierId() {
		// The modifier property is read as a referenced object, not as a plain Long; its primary
		// key is cast to Long, so that key has to be a Long or the cast throws ClassCastException.
		DynamicObject modifier = dynamicObject.getDynamicObject(ModelDataChangeLogEntityConstants.MODIFIERID);
		if (modifier != null) {
			return (Long)modifier.getPkValue();
		}
		// With no referenced modifier set, the id comes back as null.
		return null;
	}

	@Override
	public void setModifierId(Long modifierId) {
		// Writes the bare id under the same key that getModifierId reads back as a referenced
		// object.
		dynamicObject.set(ModelDataChangeLogEntityConstants.MODIFIERID, modifierId);
	}

	@Override
	public Object getPersistentState() {
		// Every key is added even when its value is null, since HashMap accepts null values;
		// modifydate comes from the inherited getModifyDate, which no setter in this class writes.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put(ModelDataChangeLogEntityConstants.PROCDEFID, getProcdefId());
		persistentState.put(ModelDataChangeLogEntityConstants.SCHEMEID, getSchemeId());
		persistentState.put(ModelDataChangeLogEntityConstants.RESOURCEID, getResourceId());
		persistentState.put(ModelDataChangeLogEntityConstants.CONTENT, getContent());
		persistentState.put(ModelDataChangeLogEntityConstants.MODIFIERID, getModifierId());
		persistentState.put(ModelDataChangeLogEntityConstants.MODIFYDATE, getModifyDate());
		return persistentState;
	}

}
