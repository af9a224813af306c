/*
 * Backs the node toolbox accessors with fields of the DynamicObject inherited from AbstractEntity.
 * Org and creator are written as raw Long ids but read as referenced objects whose id is returned,
 * or null when no object is present. The entry rows pass through as the collection held by the
 * data object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 复用工具箱
 */
public class NodeToolBoxEntityImpl extends AbstractEntity implements NodeToolBoxEntity {

	private static final long serialVersionUID = -7567951164504892384L;

	public NodeToolBoxEntityImpl() {
		
	}

	public NodeToolBoxEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = "number")
	public String getNumber() {
		return dynamicObject.getString("number");
	}

	@Override
	public void setNumber(String number) {
		dynamicObject.set("number", number);
	}

	@Override
	@SimplePropertyAttribute(name = "name")
	public ILocaleString getName() {
		return dynamicObject.getLocaleString("name");
	}

	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set("name", name);
	}

	@Override
	@SimplePropertyAttribute(name = "org")
	public Long getOrgId() {
		// Returns null when no org object is set, otherwise its id.
		DynamicObject org = dynamicObject.getDynamicObject("org");
		if (org != null) {
			return org.getLong("id");
		}
		return null;
	}

	@Override
	public void setOrgId(Long orgId) {
		// The id goes straight into the reference field, and getOrgId reads it back as an object.
		dynamicObject.set("org", orgId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "cloudid")
	public String getCloudId() {
		return dynamicObject.getString("cloudid");
	}

	@Override
	public void setCloudId(String cloudId) {
		dynamicObject.set("cloudid", cloudId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "appid")
	public String getAppId() {
		return dynamicObject.getString("appid");
	}

	@Override
	public void setAppId(String appId) {
		dynamicObject.set("appid", appId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "creator")
	public Long getCreatorId() {
		// Same null-or-id pattern as getOrgId.
		DynamicObject creator = dynamicObject.getDynamicObject("creator");
		if (creator != null) {
			return creator.getLong("id");
		}
		return null;
	}

	@Override
	public void setCreatorId(Long creatorId) {
		dynamicObject.set("creator", creatorId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "nodetemplateentryentity")
	public DynamicObjectCollection getNodeTemplateEntry() {
		// Returns the collection held under nodetemplateentryentity, with no conversion to typed
		// entries.
		return dynamicObject.getDynamicObjectCollection("nodetemplateentryentity");
	}

	@Override
	public void setNodeTemplateEntry(DynamicObjectCollection collection) {
		// Replaces the whole entry field with the given collection.
		dynamicObject.set("nodetemplateentryentity", collection);
	}

}
