/*
 * Backs each accessor with the inherited dynamicObject, reading and writing fields under the keys
 * from BaseDataRefRecordConstants, so the entity keeps no fields of its own. Each getter carries
 * SimplePropertyAttribute with the same key it reads. Process definition and scheme are read back
 * as referenced objects whose id is returned, while their setters store a plain Long, so those
 * getters return null when no referenced object is present.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BaseDataRefRecordEntityImpl extends AbstractEntity implements BaseDataRefRecordEntity, Serializable {

	private static final long serialVersionUID = -2966749044484240185L;

	public BaseDataRefRecordEntityImpl() {

	}

	public BaseDataRefRecordEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROCDEFID)
	public Long getProcdefId() {
		// procdefid holds a reference, so the id comes from the referenced object's id field; with
		// no reference the result is null, not 0.
		DynamicObject procdef = dynamicObject.getDynamicObject(BaseDataRefRecordConstants.PROCDEFID);
		if (procdef != null) {
			return procdef.getLong("id");
		}
		return null;
	}

	@Override
	public void setProcdefId(Long procdefId) {
		// Stores the raw id under the same key that the getter reads as a referenced object.
		dynamicObject.set(BaseDataRefRecordConstants.PROCDEFID, procdefId);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROCNUM)
	public String getProcnum() {
		return dynamicObject.getString(BaseDataRefRecordConstants.PROCNUM);
	}

	@Override
	public void setProcnum(String procnum) {
		dynamicObject.set(BaseDataRefRecordConstants.PROCNUM, procnum);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.SCHEMEID)
	public Long getSchemeId() {
		// Same pattern as getProcdefId: a missing scheme reference returns null.
		DynamicObject scheme = dynamicObject.getDynamicObject(BaseDataRefRecordConstants.SCHEMEID);
		if (scheme != null) {
			return scheme.getLong("id");
		}
		return null;
	}

	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set(BaseDataRefRecordConstants.SCHEMEID, schemeId);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.VALUE)
	public Long getValue() {
		// value holds the referenced base-data id, read as a plain long field rather than through
		// a referenced object.
		return dynamicObject.getLong(BaseDataRefRecordConstants.VALUE);
	}

	@Override
	public void setValue(Long value) {
		dynamicObject.set(BaseDataRefRecordConstants.VALUE, value);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.TYPE)
	public String getType() {
		return dynamicObject.getString(BaseDataRefRecordConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		dynamicObject.set(BaseDataRefRecordConstants.TYPE, type);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.ACTIVITYID)
	public String getActivityId() {
		return dynamicObject.getString(BaseDataRefRecordConstants.ACTIVITYID);
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set(BaseDataRefRecordConstants.ACTIVITYID, activityId);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.ACTIVITYNAME)
	public ILocaleString getActivityName() {
		// The name is a localized string; the manager passes it through WfUtils.subILocaleString
		// with limit 255 before setting it here.
		return dynamicObject.getLocaleString(BaseDataRefRecordConstants.ACTIVITYNAME);
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		dynamicObject.set(BaseDataRefRecordConstants.ACTIVITYNAME, activityName);
	}

	@Override
	@SimplePropertyAttribute(name = BaseDataRefRecordConstants.PROPERTY)
	public String getProperty() {
		return dynamicObject.getString(BaseDataRefRecordConstants.PROPERTY);
	}

	@Override
	public void setProperty(String property) {
		dynamicObject.set(BaseDataRefRecordConstants.PROPERTY, property);
	}
}
