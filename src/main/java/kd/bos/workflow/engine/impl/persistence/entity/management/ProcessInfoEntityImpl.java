/*
 * Wraps a process-info DynamicObject. Reference fields are read as nested objects whose id is
 * taken, while setters write the raw id back under the same key. The details collection becomes
 * ProcessInfoDetailEntityImpl objects when read and is rebuilt from them when written. Two lists,
 * filtered activity ids and activities, are kept only in memory and are not stored in the record.
 * getPersistentState covers only the details and the org id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * ProcessInfoEntity实体实现。
 */
public class ProcessInfoEntityImpl extends AbstractEntity implements ProcessInfoEntity {

	/**
	 * Both lists are handed out by reference through their getters, so callers fill them by adding
	 * to the returned lists. Nothing here copies them into the record.
	 */
	private List<String> activityIds = new ArrayList<>();// 用于过滤的节点ID
	private List<ProcessInfoDetailEntity> activities = new ArrayList<>();

	public ProcessInfoEntityImpl() {
	}

	public ProcessInfoEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.PROCDEFID)
	public Long getProcdefId() {
		Long procdefId = null;
		// The value is read as a nested object. When it is absent, the result is null rather than
		// 0.
		DynamicObject procDef = dynamicObject.getDynamicObject(ProcessInfoEntityConstants.PROCDEFID);
		if (procDef != null) {
			procdefId = procDef.getLong("id");
		}
		return procdefId;
	}

	@Override
	public void setProcdefId(Long procdefId) {
		// Stores the Long id under the same key that the getter reads as a nested object.
		dynamicObject.set(ProcessInfoEntityConstants.PROCDEFID, procdefId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.SCHEMEID)
	public Long getSchemeId() {
		Long schemeId = null;
		DynamicObject scheme = dynamicObject.getDynamicObject(ProcessInfoEntityConstants.SCHEMEID);
		if (scheme != null) {
			schemeId = scheme.getLong("id");
		}
		return schemeId;
	}

	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set(ProcessInfoEntityConstants.SCHEMEID, schemeId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.RESOURCEID)
	public Long getResourceId() {
		// Unlike procdef and scheme, this key is read directly with getLong, not through a nested
		// object.
		return dynamicObject.getLong(ProcessInfoEntityConstants.RESOURCEID);
	}

	@Override
	public void setResourceId(Long resourceId) {
		dynamicObject.set(ProcessInfoEntityConstants.RESOURCEID, resourceId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.ORGID)
	public Long getOrgId() {
		Long orgId = null;
		// The value may be a loaded reference, whose "id" is then taken, or a Long such as 100L,
		// which is returned as is. Any other value, including null, gives null.
		Object org = dynamicObject.get(ProcessInfoEntityConstants.ORGID);
		if (org instanceof DynamicObject) {
			orgId = ((DynamicObject) org).getLong("id");
		} else if (org instanceof Long) {
			orgId = (Long)org;
		}
		return orgId;
	}

	@Override
	public void setOrgId(Long orgId) {
		dynamicObject.set(ProcessInfoEntityConstants.ORGID, orgId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.DETAILS)
	public List<ProcessInfoDetailEntity> getDetails() {
		// Each row becomes a new detail object with id, name, type, number, owning entity and type
		// name filled in. Template id and process-info id stay null.
		DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection(ProcessInfoEntityConstants.DETAILS);
		List<ProcessInfoDetailEntity> details = new ArrayList<>();
		for (DynamicObject item : items) {
			ProcessInfoDetailEntity entity = new ProcessInfoDetailEntityImpl();
			entity.setActivityId(item.getString(ProcessInfoEntityConstants.DETAILS_ACTIVITYID));
			entity.setActivityName(item.getLocaleString(ProcessInfoEntityConstants.DETAILS_ACTIVITYNAME));
			entity.setActivityType(item.getString(ProcessInfoEntityConstants.DETAILS_ACTIVITYTYPE));
			entity.setActivityNumber(item.getString(ProcessInfoEntityConstants.DETAILS_ACTIVITYNUMBER));
			// 节点所属流程实体标识存的是DynamicObject，所以要转java String类型
			Object activityEntity = item.get(ProcessInfoEntityConstants.DETAILS_ACTIVITYENTITYID);
			// When the value is not a DynamicObject, activityEntityId stays null. A primary key
			// such as 42L becomes "42".
			if (activityEntity instanceof DynamicObject) {
				entity.setActivityEntityId(String.valueOf(((DynamicObject) activityEntity).getPkValue()));
			}
			entity.setActivityTypeName(item.getLocaleString(ProcessInfoEntityConstants.DETAILS_ACTIVITYTYPENAME));
			details.add(entity);
		}
		return details;
	}

	@Override
	public void setDetails(List<ProcessInfoDetailEntity> details) {
		DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection(ProcessInfoEntityConstants.DETAILS);
        // A null or empty list clears the rows in place and skips the set call.
        if (details == null || details.isEmpty()) {
			items.clear();
		} else {
            // Old rows are always removed first, so the call replaces the rows. For example, five
            // old rows and two new details leave two rows.
            if (!items.isEmpty()) {
            	items.clear();
            }
            // Rows are built with the collection's own row type, so the DETAILS_ keys written by
            // ProcessInfoDetailEntityImpl match this entry schema.
            DynamicObjectType dynObjType = items.getDynamicObjectType();
			for (ProcessInfoDetailEntity entity : details) {
				items.add(entity.getDynamicObject(dynObjType));
			}
			dynamicObject.set(ProcessInfoEntityConstants.DETAILS, items);
		}
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.PROCESSTYPE)
	public String getProcessType() {
		return dynamicObject.getString(ProcessInfoEntityConstants.PROCESSTYPE);
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set(ProcessInfoEntityConstants.PROCESSTYPE, processType);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.ENTITYID)
	public String getEntityId() {
		return dynamicObject.getString(ProcessInfoEntityConstants.ENTITYID);
	}

	@Override
	public void setEntityId(String entityId) {
		dynamicObject.set(ProcessInfoEntityConstants.ENTITYID, entityId);
	}

	@Override
	@SimplePropertyAttribute(name = ProcessInfoEntityConstants.SCHEMETYPE)
	public String getSchemeType() {
		return dynamicObject.getString(ProcessInfoEntityConstants.SCHEMETYPE);
	}

	@Override
	public void setIsDefaultScheme(boolean isDefaultScheme) {
		// true stores "default" and false stores "custom". No other value is ever written through
		// this method.
		String schemeType = isDefaultScheme ? ProcessInfoEntityConstants.SCHEMETYPE_DEFAULT
				: ProcessInfoEntityConstants.SCHEMETYPE_CUSTOM;
		dynamicObject.set(ProcessInfoEntityConstants.SCHEMETYPE, schemeType);
	}

	@Override
	public Object getPersistentState() {
		// Only details and org id go into the snapshot. Changes to other fields do not show up in
		// it.
		Map<String, Object> persistentState = new HashMap<>();
		persistentState.put(ProcessInfoEntityConstants.DETAILS, getDetails());
		persistentState.put(ProcessInfoEntityConstants.ORGID, getOrgId());
		return persistentState;
	}

	@Override
	public List<String> getFilteredActivityIds() {
		// Returns the live list, not a copy.
		return this.activityIds;
	}

	@Override
	public List<ProcessInfoDetailEntity> getActivities() {
		return activities;
	}
}
