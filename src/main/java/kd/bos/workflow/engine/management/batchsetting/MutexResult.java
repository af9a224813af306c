package kd.bos.workflow.engine.management.batchsetting;

import java.io.Serializable;

/**
 * The outcome of asking for the lock to publish or import a process: whether it was granted and, if
 * not, who holds it.
 */
public class MutexResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	/**
	 * This is the holder of the lock, read when success is false; it stays 0 unless set.
	 */
	private long userId;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

}
