/*
 * Represents a timer job backed by a DynamicObject of type wf_timerjob, adding lock owner and lock
 * expiry to the shared job fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 定时作业（实体 wf_timerjob）：到期后由作业执行器取出执行
 */
public class TimerJobEntityImpl extends AbstractWfJobEntityImpl implements TimerJobEntity {

	private static final long serialVersionUID = 1L;

	public TimerJobEntityImpl() {
		super();
	}

	public TimerJobEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_timerjob";
	}

	@Override
	public Object getPersistentState() {
		@SuppressWarnings("unchecked")
		Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
		persistentState.put(LOCKOWNERID, getLockOwnerId());
		persistentState.put(LOCKEXPIRATIONTIME, getLockExpirationTime());
		return persistentState;
	}

	@Override
	@SimplePropertyAttribute(name = LOCKOWNERID)
	public String getLockOwnerId() {
		// Lock values live only in the dynamic object and are read and written under the same
		// property names.
		return dynamicObject.getString(LOCKOWNERID);
	}

	@Override
	public void setLockOwnerId(String lockOwnerId) {
		dynamicObject.set(LOCKOWNERID, lockOwnerId);
	}

	@Override
	@SimplePropertyAttribute(name = LOCKEXPIRATIONTIME)
	public Date getLockExpirationTime() {
		return dynamicObject.getDate(LOCKEXPIRATIONTIME);
	}

	@Override
	public void setLockExpirationTime(Date lockExpirationTime) {
		dynamicObject.set(LOCKEXPIRATIONTIME, lockExpirationTime);
	}
}
