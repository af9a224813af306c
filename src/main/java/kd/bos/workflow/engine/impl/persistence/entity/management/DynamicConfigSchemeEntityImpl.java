/*
 * Backs a dynamic configuration scheme with a DynamicObject: each getter reads one property, each
 * setter writes it, and most id getters pass the raw long through normalizeId. getPersistentState
 * gathers every property that has a getter, including the default flag, into a new map keyed by
 * property name. clone copies each property of the dynamic object type into a fresh object and
 * wraps it in a new entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 动态配置方案实体实现（实体 wf_dynconfscheme）
 */
public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property holding the default-scheme flag, read by isAcquiescence.
	 */
	private static final String ISDEFAULT = "isdefault";

	public DynamicConfigSchemeEntityImpl() {
	}

	public DynamicConfigSchemeEntityImpl(DynamicObject dynamicObject) {
		// Wraps an existing dynamic object, as clone does with its copy.
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		// Names the dynamic object type that holds this scheme's properties; the property names
		// used below must exist on it.
		return "wf_processdynamicconfig";
	}

	@Override
	public Object getPersistentState() {
		// Keys match the property names used by the getters, and the map is rebuilt on each call,
		// so earlier snapshots are not changed.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put(ISDEFAULT, isAcquiescence());
		persistentState.put("number", getNumber());
		// Name, description and condition text enter the map as ILocaleString values.
		persistentState.put("name", getName());
		persistentState.put("description", getDescription());
		persistentState.put("processdefinitionid", getProcDefId());
		persistentState.put("parentschemeid", getParentSchemeId());
		persistentState.put("jsonresourceid", getJsonResourceId());
		persistentState.put("jsonpatchid", getJsonPatchId());
		persistentState.put("conditionid", getConditionId());
		persistentState.put("conditiontext", getConditionText());
		persistentState.put("conditionexpression", getConditionExpression());
		persistentState.put("state", getState());
		persistentState.put("sourcekey", getSourceKey());
		persistentState.put("oldschemeid", getOldSchemeId());
		persistentState.put("creatorid", getCreatorId());
		persistentState.put("modifierid", getModifierId());
		return persistentState;
	}

	@SimplePropertyAttribute(name = "number")
	@Override
	public String getNumber() {
		return dynamicObject.getString("number");
	}

	@Override
	public void setNumber(String number) {
		dynamicObject.set("number", number);
	}

	@SimplePropertyAttribute(name = "name")
	@Override
	public ILocaleString getName() {
		// Localized values come back as ILocaleString rather than a single string.
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set("name", name);
	}

	@SimplePropertyAttribute(name = "description")
	@Override
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString("description");
	}

	@Override
	public void setDescription(ILocaleString description) {
		dynamicObject.set("description", description);
	}

	@SimplePropertyAttribute(name = "processdefinitionid")
	@Override
	public Long getProcDefId() {
		// Read through normalizeId rather than returned raw, as with the other id getters except
		// getConditionId.
		return normalizeId(dynamicObject.getLong("processdefinitionid"));
	}

	@Override
	public void setProcDefId(Long procDefId) {
		// Setters store the Long as given; normalizeId applies only when reading.
		dynamicObject.set("processdefinitionid", procDefId);
	}

	@SimplePropertyAttribute(name = "parentschemeid")
	@Override
	public Long getParentSchemeId() {
		return normalizeId(dynamicObject.getLong("parentschemeid"));
	}

	@Override
	public void setParentSchemeId(Long parentSchemeId) {
		dynamicObject.set("parentschemeid", parentSchemeId);
	}

	@SimplePropertyAttribute(name = "jsonresourceid")
	@Override
	public Long getJsonResourceId() {
		return normalizeId(dynamicObject.getLong("jsonresourceid"));
	}

	@Override
	public void setJsonResourceId(Long jsonResourceId) {
		dynamicObject.set("jsonresourceid", jsonResourceId);
	}

	@SimplePropertyAttribute(name = "jsonpatchid")
	@Override
	public Long getJsonPatchId() {
		return normalizeId(dynamicObject.getLong("jsonpatchid"));
	}

	@Override
	public void setJsonPatchId(Long jsonPatchId) {
		dynamicObject.set("jsonpatchid", jsonPatchId);
	}

	@SimplePropertyAttribute(name = "conditionid")
	@Override
	public Long getConditionId() {
		// Returned straight from getLong, without normalizeId.
		return dynamicObject.getLong("conditionid");
	}

	@Override
	public void setConditionId(Long conditionId) {
		dynamicObject.set("conditionid", conditionId);
	}

	@SimplePropertyAttribute(name = "conditiontext")
	@Override
	public ILocaleString getConditionText() {
		return dynamicObject.getLocaleString("conditiontext");
	}

	@Override
	public void setConditionText(ILocaleString conditionText) {
		dynamicObject.set("conditiontext", conditionText);
	}

	@SimplePropertyAttribute(name = "conditionexpression")
	@Override
	public String getConditionExpression() {
		return dynamicObject.getString("conditionexpression");
	}

	@Override
	public void setConditionExpression(String conditionExpression) {
		dynamicObject.set("conditionexpression", conditionExpression);
	}

	@SimplePropertyAttribute(name = "state")
	@Override
	public String getState() {
		return dynamicObject.getString("state");
	}

	@Override
	public void setState(String state) {
		dynamicObject.set("state", state);
	}

	@SimplePropertyAttribute(name = "sourcekey")
	@Override
	public String getSourceKey() {
		return dynamicObject.getString("sourcekey");
	}

	@Override
	public void setSourceKey(String sourceKey) {
		dynamicObject.set("sourcekey", sourceKey);
	}

	@SimplePropertyAttribute(name = "oldschemeid")
	@Override
	public Long getOldSchemeId() {
		return normalizeId(dynamicObject.getLong("oldschemeid"));
	}

	@Override
	public void setOldSchemeId(Long oldSchemeId) {
		dynamicObject.set("oldschemeid", oldSchemeId);
	}

	@SimplePropertyAttribute(name = "creatorid")
	@Override
	public Long getCreatorId() {
		return normalizeId(dynamicObject.getLong("creatorid"));
	}

	@Override
	public void setCreatorId(Long creatorId) {
		dynamicObject.set("creatorid", creatorId);
	}

	@SimplePropertyAttribute(name = "modifierid")
	@Override
	public Long getModifierId() {
		return normalizeId(dynamicObject.getLong("modifierid"));
	}

	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set("modifierid", modifierId);
	}

	@Override
	public Long getSchemeId() {
		// Alias of getId.
		return getId();
	}

	@Override
	public Long getResourceId() {
		// Alias of getJsonResourceId.
		return getJsonResourceId();
	}

	@SimplePropertyAttribute(name = ISDEFAULT)
	@Override
	public boolean isAcquiescence() {
		// The default flag is read straight from the isdefault property via getBoolean.
		return dynamicObject.getBoolean(ISDEFAULT);
	}

	@Override
	public void setAcquiescence(boolean acquiescence) {
		// Written back under isdefault, which getPersistentState also reports.
		dynamicObject.set(ISDEFAULT, acquiescence);
	}

	/**
	 * 复制 DynamicObject 的所有属性（含 id），新对象与原对象互不影响
	 */
	@Override
	public DynamicConfigSchemeEntity clone() {
		// The copy uses the same dynamic object type, so it has the same property set as the
		// original.
		DynamicObject copy = new DynamicObject(dynamicObject.getDynamicObjectType());
		for (kd.bos.dataentity.metadata.IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
			// Each value goes to set exactly as get returns it; this method makes no deeper copy
			// of values such as ILocaleString.
			copy.set(property.getName(), dynamicObject.get(property.getName()));
		}
		// The id is copied too, so a caller that stores the clone as a new row must first give it
		// its own id.
		return new DynamicConfigSchemeEntityImpl(copy);
	}
}
