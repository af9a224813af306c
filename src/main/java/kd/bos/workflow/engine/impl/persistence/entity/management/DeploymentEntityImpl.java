/*
 * Holds a deployment's name, category, key and deployment time in a wf_deployment DynamicObject,
 * while the new flag is kept as a plain field. getPersistentState collects the id and those four
 * values into a fresh map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 部署实体实现（实体 wf_deployment）
 */
public class DeploymentEntityImpl extends AbstractEntity implements DeploymentEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property names in the dynamic object, also used as keys in the persistent state map.
	 */
	private static final String NAME = "name";
	private static final String CATEGORY = "category";
	private static final String KEY = "key";
	private static final String DEPLOYMENTTIME = "deploymenttime";

	/**
	 * Lives only on this Java object: it is stored neither in the dynamic object nor in the
	 * persistent state, so every newly constructed instance starts false.
	 */
	protected boolean isNew;

	public DeploymentEntityImpl() {
	}

	/**
	 * Wraps an existing dynamic object, such as one loaded by the manager.
	 */
	public DeploymentEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_deployment";
	}

	@Override
	public Object getPersistentState() {
		// A new map is built on each call; createDate and modifyDate are not included, although
		// the manager selects them.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put(NAME, getName_2());
		persistentState.put(CATEGORY, getCategory());
		persistentState.put(KEY, getKey());
		persistentState.put(DEPLOYMENTTIME, getDeploymentTime());
		return persistentState;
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

	@SimplePropertyAttribute(name = CATEGORY)
	@Override
	public String getCategory() {
		return dynamicObject.getString(CATEGORY);
	}

	@Override
	public void setCategory(String category) {
		dynamicObject.set(CATEGORY, category);
	}

	@SimplePropertyAttribute(name = KEY)
	@Override
	public String getKey() {
		return dynamicObject.getString(KEY);
	}

	@Override
	public void setKey(String key) {
		dynamicObject.set(KEY, key);
	}

	@SimplePropertyAttribute(name = DEPLOYMENTTIME)
	@Override
	public Date getDeploymentTime() {
		return dynamicObject.getDate(DEPLOYMENTTIME);
	}

	@Override
	public void setDeploymentTime(Date deploymentTime) {
		dynamicObject.set(DEPLOYMENTTIME, deploymentTime);
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public String toString() {
		// Shows only the id and name.
		return "DeploymentEntity[id=" + getId() + ", name=" + getName_2() + "]";
	}
}
