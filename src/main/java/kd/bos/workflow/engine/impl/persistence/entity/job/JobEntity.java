/*
 * Job entity contract that combines the workflow job and executable-job interfaces and adds
 * property-name constants plus accessors for root job, event, organization and sub-application
 * data.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

public interface JobEntity extends AbstractWfJobEntity, ExecuteJob {

	public static final long serialVersionUID = 1L;

	String LOCKOWNERID= "lockOwnerId";

    String LOCKEXPIRATIONTIME= "lockExpirationTime";

    String EXECUTOR= "executor";

    String SUCEESS= "success";

    String ENDTIME= "endTime";

    String DURATION= "duration";

    String STATE= "state";

    String SOURCE= "source";

    String ROOTJOBID= "rootJobId";
	
	String ORGUNITID= "orgUnitId";
	
	String ORGVIEWID= "orgviewid";
	
	/**
	 * FailedJobEntityManagerImpl uses the root job id as the failed record's id when it converts a
	 * job, so jobs that share it map to one failed record.
	 */
	Long getRootJobId();

	void setRootJobId(Long rootJobId);
	/**
	 * 事件id
	 */
	Long getEventId();
	
	void setOrgUnitId(Long orgUnitId);
	Long getOrgUnitId();
	
	String getOrgViewId();
	void setOrgViewId(String orgViewId);

    /**
     * 获取子应用标识
     */
    String getAppNumForSubApp();

    /**
     * 设置子应用标识
     */
    void setAppNumForSubApp(String appNum);
}
