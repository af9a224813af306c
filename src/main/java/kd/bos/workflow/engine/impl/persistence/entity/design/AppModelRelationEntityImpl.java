/*
 * Backs the app-to-model link with a DynamicObject: each getter and setter reads or writes one
 * named field (modelid, appid, type), and getPersistentState copies the current values into a map
 * keyed by those same names for saving. Ids come back exactly as DynamicObject.getLong returns
 * them, with no extra normalizing step.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AppModelRelationEntityImpl extends AbstractEntity implements AppModelRelationEntity, Serializable{

	private static final long serialVersionUID = 6446408452523265997L;

	public AppModelRelationEntityImpl() {
	}
	
	public AppModelRelationEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		Long id = this.getId();
		// Id is put even when null, while the other three fields are added only when non-null, so
		// a record with no appid yields a map with no appid key rather than a null entry.
		persistentState.put("id",id);
		Long modelId = this.getModelId();
		if(modelId != null) {
			persistentState.put("modelid",modelId);
		}
		String appId = this.getAppId();
		if(appId != null) {
			persistentState.put("appid",appId);
		}
		String type = this.getType();
		if (type != null) {
			persistentState.put("type", type);
		}
		return persistentState;
	}
	
	/**
	 * The annotation's name matches the field string that this getter, its setter and
	 * getPersistentState all use.
	 */
	@Override
	@SimplePropertyAttribute(name = "modelid")
	public Long getModelId() {
		return dynamicObject.getLong("modelid");
	}

	/**
	 * Setters write the argument straight into the DynamicObject with no checks or conversion.
	 */
	@Override
	public void setModelId(Long modelId) {
		this.dynamicObject.set("modelid", modelId);
	}

	@Override
	@SimplePropertyAttribute(name = "appid")
	public String getAppId() {
		return dynamicObject.getString("appid");
	}

	@Override
	public void setAppId(String appId) {
		this.dynamicObject.set("appid", appId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return dynamicObject.getString("type");
	}
	
	@Override
	public void setType(String type) {
		this.dynamicObject.set("type", type);
	}
}
