/*
 * Declares the executable event job: root job, event, service and subscription ids, a sub-app
 * number and a queue name, combined with the shared event fields and ExecuteJob.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

public interface EvtJobEntity extends AbstractEvtJobEntity,ExecuteJob {
	

	public Long getRootJobId();

	public void setRootJobId(Long rootJobId);

	public Long getEventId();
	
	public String getAppNumForSubApp();

	public void setAppNumForSubApp(String AppNumForSubApp);
	/**
	 * 服务ID
	 */
	public Long getServiceId();

	public Long getSubscriptionId();
	
	/**
	 * 队列名称
	 */
	 public String getQueueName();
	 
	 public void setQueueName(String queueName);
}
