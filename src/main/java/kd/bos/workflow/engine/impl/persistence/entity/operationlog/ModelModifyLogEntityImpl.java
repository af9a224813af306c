/*
 * Keeps one modify-log row in an inherited DynamicObject, reading and writing each field under its
 * ModelModifyLogEntityConstants key. The setters for the old and new values pass their input
 * through WfUtils.subStringForMax with a limit of 2000. The two detail setters store the text
 * unchanged in separate tag fields. Setting empty content also forces the operation to "delete",
 * so the order of setOperation and setContent decides which operation is kept. getPersistentState
 * reports the id plus only the fields that are non-null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelModifyLogEntityImpl extends AbstractEntity implements ModelModifyLogEntity, Serializable {

	private static final long serialVersionUID = -7535924680475916775L;

	public ModelModifyLogEntityImpl() {

	}
	
	/**
	 * Wraps the given dynamic object; every accessor then reads and writes that object.
	 */
	public ModelModifyLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	
	@Override
	public Object getPersistentState() {
		// A capacity of 23 gives a 32-slot table with a resize threshold of 24, above the 17 keys
		// this method can add.
		Map<String, Object> persistentState = new HashMap<String, Object>(23);
		Long id = getId();
		// The id is added even when it is null; each key after it is added only when its value is
		// non-null, so a missing key means the field was unset.
		persistentState.put("id", id);
		Integer revision = getRevision();
		if (revision != null) {
			persistentState.put(ModelModifyLogEntityConstants.REVISION, revision);
		}
		Long procDefId = getProcdefId();
		if (procDefId != null) {
			persistentState.put(ModelModifyLogEntityConstants.PROCDEFID, procDefId);
		}
		String procNum = getProcnum();
		if (procNum != null) {
			persistentState.put(ModelModifyLogEntityConstants.PROCNUM, procNum);
		}
		Long schemeId = getSchemeId();
		if (schemeId != null) {
			persistentState.put(ModelModifyLogEntityConstants.SCHEMEID, schemeId);
		}
		String elementId = getElementId();
		if (elementId != null) {
			persistentState.put(ModelModifyLogEntityConstants.ELEMENTID, elementId);
		}
		// Localized names go into the map as ILocaleString objects, not as flat strings.
		ILocaleString elementName = getElementName();
		if (elementName != null) {
			persistentState.put(ModelModifyLogEntityConstants.ELEMENT_NAME, elementName);
		}
		Long modifierId = getModifierId();
		if (modifierId != null) {
			persistentState.put(ModelModifyLogEntityConstants.MODIFIERID, modifierId);
		}
		String operation = getOperation();
		if (operation != null) {
			persistentState.put(ModelModifyLogEntityConstants.OPERATION, operation);
		}
		String content = getContent();
		if (content != null) {
			persistentState.put(ModelModifyLogEntityConstants.CONTENT, content);
		}
		String type = getType();
		if (type != null) {
			persistentState.put(ModelModifyLogEntityConstants.TYPE, type);
		}
		String comment = getComment();
		if (comment != null) {
			persistentState.put(ModelModifyLogEntityConstants.COMMENT, comment);
		}
		String property = getProperty();
		if (property != null) {
			persistentState.put(ModelModifyLogEntityConstants.PROPERTY, property);
		}
		ILocaleString propertyName = getPropertyName();
		if (propertyName != null) {
			persistentState.put(ModelModifyLogEntityConstants.PROPERTY_NAME, propertyName);
		}
		String oldVal = getOldval();
		if (oldVal != null) {
			persistentState.put(ModelModifyLogEntityConstants.OLDVAL, oldVal);
		}
		String elementType = getElementType();
		if (elementType != null) {
			persistentState.put(ModelModifyLogEntityConstants.ELEMENT_TYPE, elementType);
		}
		ILocaleString elementTypeName = getElementTypeName();
		if (elementTypeName != null) {
			persistentState.put(ModelModifyLogEntityConstants.ELEMENT_TYPE_NAME, elementTypeName);
		}
		// Group, group name and the two tag fields are not part of this state.
		return persistentState;
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.REVISION)
	public Integer getRevision() {
		return dynamicObject.getInt(ModelModifyLogEntityConstants.REVISION);
	}

	@Override
	public void setRevision(Integer revision) {
		dynamicObject.set(ModelModifyLogEntityConstants.REVISION, revision);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.PROCDEFID)
	public Long getProcdefId() {
		return dynamicObject.getLong(ModelModifyLogEntityConstants.PROCDEFID);
	}

	@Override
	public void setProcdefId(Long procdefId) {
		dynamicObject.set(ModelModifyLogEntityConstants.PROCDEFID, procdefId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.PROCNUM)
	public String getProcnum() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.PROCNUM);
	}

	@Override
	public void setProcnum(String procnum) {
		dynamicObject.set(ModelModifyLogEntityConstants.PROCNUM, procnum);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.SCHEMEID)
	public Long getSchemeId() {
		return dynamicObject.getLong(ModelModifyLogEntityConstants.SCHEMEID);
	}

	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set(ModelModifyLogEntityConstants.SCHEMEID, schemeId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.ELEMENTID)
	public String getElementId() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.ELEMENTID);
	}

	@Override
	public void setElementId(String elementId) {
		dynamicObject.set(ModelModifyLogEntityConstants.ELEMENTID, elementId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.ELEMENT_NAME)
	public ILocaleString getElementName() {
		return dynamicObject.getLocaleString(ModelModifyLogEntityConstants.ELEMENT_NAME);
	}

	@Override
	public void setElementName(ILocaleString elementName) {
		dynamicObject.set(ModelModifyLogEntityConstants.ELEMENT_NAME, elementName);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.MODIFIERID)
	public Long getModifierId() {
		// Unlike in the data change-log entity, the modifier id here is read directly with
		// getLong, not through a referenced object.
		return dynamicObject.getLong(ModelModifyLogEntityConstants.MODIFIERID);
	}

	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set(ModelModifyLogEntityConstants.MODIFIERID, modifierId);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.OPERATION)
	public String getOperation() {
		// This can return "delete" even if setOperation never ran, because setContent writes that
		// value for empty content.
		return dynamicObject.getString(ModelModifyLogEntityConstants.OPERATION);
	}

	@Override
	public void setOperation(String operation) {
		dynamicObject.set(ModelModifyLogEntityConstants.OPERATION, operation);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.CONTENT)
	public String getContent() {
		// Returns the stored content after subStringForMax, never the content_tag text.
		return dynamicObject.getString(ModelModifyLogEntityConstants.CONTENT);
	}

	@Override
	public void setContent(String content) {
		// A null value skips subStringForMax; a non-null value passes through it with a limit of
		// 2000 before it is stored.
		if (content != null) {
			content = WfUtils.subStringForMax(content, 2000);
		}
		dynamicObject.set(ModelModifyLogEntityConstants.CONTENT, content);
		// Runs after the store, on the value that was just stored. When WfUtils.isEmpty reports
		// that value empty, the operation is overwritten with "delete", whatever was set before.
		// In generateEntity, setOperation runs first, so an empty new value replaces any operation
		// passed in eleParams. A later setOperation call would replace "delete" again.
		if(WfUtils.isEmpty(content)) {
			dynamicObject.set(ModelModifyLogEntityConstants.OPERATION, "delete");
		}
	}

	@Override
	public void setDetailContent(String content) {
		// Stores the value under content_tag as given, with no subStringForMax call and no effect
		// on the operation, beside the value that setContent stores.
		dynamicObject.set(ModelModifyLogEntityConstants.CONTENT_TAG, content);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.TYPE)
	public String getType() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		dynamicObject.set(ModelModifyLogEntityConstants.TYPE, type);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.COMMENT)
	public String getComment() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.COMMENT);
	}

	@Override
	public void setComment(String comment) {
		dynamicObject.set(ModelModifyLogEntityConstants.COMMENT, comment);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.GROUP)
	public String getGroup() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.GROUP);
	}

	@Override
	public void setGroup(String group) {
		dynamicObject.set(ModelModifyLogEntityConstants.GROUP, group);
	}
	

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.GROUP_NAME)
	public ILocaleString getGroupName() {
		return dynamicObject.getLocaleString(ModelModifyLogEntityConstants.GROUP_NAME);
	}

	@Override
	public void setGroupName(ILocaleString groupName) {
		dynamicObject.set(ModelModifyLogEntityConstants.GROUP_NAME, groupName);
	}
	
	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.PROPERTY)
	public String getProperty() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.PROPERTY);
	}

	@Override
	public void setProperty(String property) {
		dynamicObject.set(ModelModifyLogEntityConstants.PROPERTY, property);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.PROPERTY_NAME)
	public ILocaleString getPropertyName() {
		return dynamicObject.getLocaleString(ModelModifyLogEntityConstants.PROPERTY_NAME);
	}

	@Override
	public void setPropertyName(ILocaleString propertyName) {
		dynamicObject.set(ModelModifyLogEntityConstants.PROPERTY_NAME, propertyName);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.OLDVAL)
	public String getOldval() {
		// Returns the value stored by setOldval; the text written by setDetailOldval sits under a
		// different key.
		return dynamicObject.getString(ModelModifyLogEntityConstants.OLDVAL);
	}

	@Override
	public void setOldval(String oldval) {
		// Handled the same way as content, except that an empty old value leaves the operation
		// unchanged.
		if (oldval != null) {
			oldval = WfUtils.subStringForMax(oldval, 2000);
		}
		dynamicObject.set(ModelModifyLogEntityConstants.OLDVAL, oldval);
	}

	@Override
	public void setDetailOldval(String oldval) {
		// Works like setDetailContent: the value is stored as given under oldval_tag, which
		// getOldval does not read.
		dynamicObject.set(ModelModifyLogEntityConstants.OLDVAL_TAG, oldval);
	}
	
	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.ELEMENT_TYPE)
	public String getElementType() {
		return dynamicObject.getString(ModelModifyLogEntityConstants.ELEMENT_TYPE);
	}

	@Override
	public void setElementType(String elementType) {
		dynamicObject.set(ModelModifyLogEntityConstants.ELEMENT_TYPE, elementType);
	}

	@Override
	@SimplePropertyAttribute(name = ModelModifyLogEntityConstants.ELEMENT_TYPE_NAME)
	public ILocaleString getElementTypeName() {
		return dynamicObject.getLocaleString(ModelModifyLogEntityConstants.ELEMENT_TYPE_NAME);
	}

	@Override
	public void setElementTypeName(ILocaleString elementTypeName) {
		dynamicObject.set(ModelModifyLogEntityConstants.ELEMENT_TYPE_NAME, elementTypeName);
	}

	
	

}
