/*
 * Contract of a historic job record: the inherited AbstractWfJobEntity contract plus lock,
 * executor, outcome, timing, source, root job and organisation fields. The String constants are
 * the property keys under which the implementation stores each field.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntity;

public interface HistoricJobRecordEntity extends AbstractWfJobEntity{
	
	String LOCKOWNERID = "lockOwnerId";
	
	String LOCKEXPIRATIONTIME = "lockExpirationTime";
	
	String EXECUTOR = "executor";
	
	/**
	 * The constant is named SUCEESS but its key is "success"; isSuccess and setSuccess read and
	 * write that key.
	 */
	String SUCEESS = "success";
	
	String ENDTIME = "endTime";
	
	String DURATION = "duration";
	
	String STATE = "state";
	
	String SOURCE = "source";
	
	String ROOTJOBID = "rootJobId";
	
	String ORGUNITID = "orgUnitId";
	
	String ORGVIEWID = "orgviewid";

	String getState();

	void setState(String state);

	String getSource();

	void setSource(String source);

	String getLockOwnerId();

	void setLockOwnerId(String lockOwnerId);

	Date getLockExpirationTime();

	void setLockExpirationTime(Date claimedUntil);

	String getExecutor();

	void setExecutor(String executor);

	long getDuration();

	void setDuration(long duration);

	boolean isSuccess();

	void setSuccess(boolean success);

	Date getEndTime();

	void setEndTime(Date endTime);

	Long getRootJobId();

	void setRootJobId(Long rootJobId);

	void setOrgUnitId(Long orgUnitId);
	
	Long getOrgUnitId();
	
	String getOrgViewId();
    
    void setOrgViewId(String orgViewId);

}
