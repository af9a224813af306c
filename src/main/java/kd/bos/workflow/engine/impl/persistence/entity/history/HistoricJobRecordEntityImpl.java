/*
 * Backs each HistoricJobRecordEntity field with the wrapped DynamicObject: every getter reads and
 * every setter writes the property named by the interface constant, and the
 * @SimplePropertyAttribute names match those keys. getPersistentState extends the parent's state
 * map with the job-record fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntityImpl;

public class HistoricJobRecordEntityImpl extends AbstractWfJobEntityImpl implements HistoricJobRecordEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The DynamicObject constructor hands the row to the parent; the accessors below read and
	 * write it through the inherited dynamicObject field.
	 */
	public HistoricJobRecordEntityImpl() {
	}

	public HistoricJobRecordEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		// The cast is unchecked and assumes the parent returns a mutable Map. The keys added are
		// lock owner, lock expiry, state, executor, success, endTime, duration, source and
		// rootJobId; orgUnitId and orgViewId are not added.
		Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
		persistentState.put("lockOwnerId", getLockOwnerId());
		persistentState.put("lockExpirationTime", getLockExpirationTime());
		persistentState.put("state", getState());
		persistentState.put("executor", getExecutor());
		persistentState.put("success", isSuccess());
		persistentState.put("endTime", getEndTime());
		persistentState.put("duration", getDuration());
		persistentState.put("source", getSource());
		persistentState.put("rootJobId", getRootJobId());
		return persistentState;
	}

	@SimplePropertyAttribute(name = "state")
	public String getState() {
		return dynamicObject.getString(STATE);
	}

	public void setState(String state) {
		dynamicObject.set(STATE, state);
	}

	@SimplePropertyAttribute(name = "source")
	public String getSource() {
		return dynamicObject.getString(SOURCE);
	}

	public void setSource(String source) {
		dynamicObject.set(SOURCE, source);
	}

	@SimplePropertyAttribute(name = "lockOwnerId")
	public String getLockOwnerId() {
		return dynamicObject.getString(LOCKOWNERID);
	}

	public void setLockOwnerId(String lockOwnerId) {
		dynamicObject.set(LOCKOWNERID, lockOwnerId);
	}

	@SimplePropertyAttribute(name = "lockExpirationTime")
	public Date getLockExpirationTime() {
		return dynamicObject.getDate(LOCKEXPIRATIONTIME);
	}

	public void setLockExpirationTime(Date claimedUntil) {
		dynamicObject.set(LOCKEXPIRATIONTIME, claimedUntil);
	}

	@SimplePropertyAttribute(name = "executor")
	public String getExecutor() {
		return dynamicObject.getString(EXECUTOR);
	}

	public void setExecutor(String executor) {
		dynamicObject.set(EXECUTOR, executor);
	}

	@SimplePropertyAttribute(name = "duration")
	public long getDuration() {
		// Returned as a primitive long from getLong, in whatever unit the caller stored through
		// setDuration.
		return dynamicObject.getLong(DURATION);
	}

	public void setDuration(long duration) {
		dynamicObject.set(DURATION, duration);
	}

	@SimplePropertyAttribute(name = "success")
	public boolean isSuccess() {
		return dynamicObject.getBoolean(SUCEESS);
	}

	public void setSuccess(boolean success) {
		dynamicObject.set(SUCEESS, success);
	}

	@SimplePropertyAttribute(name = "endTime")
	public Date getEndTime() {
		return dynamicObject.getDate(ENDTIME);
	}

	public void setEndTime(Date endTime) {
		dynamicObject.set(ENDTIME, endTime);
	}

	@SimplePropertyAttribute(name = "rootJobId")
	public Long getRootJobId() {
		// The stored long is passed through normalizeId before it is returned, whereas
		// getOrgUnitId returns dynamicObject.getLong unchanged.
		return normalizeId(dynamicObject.getLong(ROOTJOBID));
	}

	public void setRootJobId(Long rootJobId) {
		dynamicObject.set(ROOTJOBID, rootJobId);
	}
	
    @SimplePropertyAttribute(name=ORGUNITID)
	public Long getOrgUnitId() {
		return dynamicObject.getLong(ORGUNITID);
	}

	@Override
	public void setOrgUnitId(Long orgUnitId) {
		dynamicObject.set(ORGUNITID, orgUnitId);
		
	}

    @SimplePropertyAttribute(name=ORGVIEWID)
	public String getOrgViewId() {
		return dynamicObject.getString(ORGVIEWID);
	}

	@Override
	public void setOrgViewId(String orgViewId) {
		dynamicObject.set(ORGVIEWID,orgViewId);
	}


}
