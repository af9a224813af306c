/* Stand-in for the host platform: a schedule job: what to run, for whom, with which parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

	private String id;
	private String number;
	private String name;
	private JobType jobType;
	private long runByUserId;
	private String taskClassname;
	private String appId;
	private Map<String, Object> params;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
