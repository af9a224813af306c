/*
 * A message event that also carries a failure cause, a job id, an entity number and a primary info
 * string, each set and read through plain accessors with no checks; each field stays null until
 * its setter is called.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

public class ActivitiAsyncMessageEvent extends ActivitiMessageEventImpl{
	
	 protected Throwable cause;
	 
	 /**
	  * A boxed Long, so a job id that was never set reads back as null rather than zero.
	  */
	 protected Long jobId;

	public ActivitiAsyncMessageEvent(ActivitiEventType type) {
		super(type);
	}
	
    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getJobId() {
		return jobId;
	}
	
	protected String entityNumber;
	protected String primaryInfo;
	
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getPrimaryInfo() {
		return primaryInfo;
	}

	public void setPrimaryInfo(String primaryInfo) {
		this.primaryInfo = primaryInfo;
	}
	
	

}
