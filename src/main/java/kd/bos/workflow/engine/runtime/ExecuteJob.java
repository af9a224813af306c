/*
 * A job record as handled by an executor. It extends the abstract job entity with a state, a
 * source, a lock owner and lock expiry, an executor, a duration, a success flag and an end time.
 * It also exposes a read-only repeat job model. ExecuteJobManager saves and deletes these records.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

public interface ExecuteJob extends AbstractJobEntity {
	String getState();

	void setState(String state);

	String getSource();

	void setSource(String source);

	String getLockOwnerId();
	
	void setLockOwnerId(String lockOwnerId);

	Date getLockExpirationTime();
	
	void setLockExpirationTime(Date lockExpirationTime);

	String getExecutor();

	void setExecutor(String executor);

	long getDuration();

	void setDuration(long duration);

	RepeatJobModel getRepeatJobModel();

	boolean isSuccess();

	void setSuccess(boolean success);

	Date getEndTime();

	void setEndTime(Date endDate);

}
