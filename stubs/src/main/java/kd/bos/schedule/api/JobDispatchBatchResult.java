/* Stand-in for the host platform: the outcome of dispatching a batch of jobs. */
package kd.bos.schedule.api;

import java.util.List;

public class JobDispatchBatchResult {

	private final List<String> failTasks;

	public JobDispatchBatchResult(List<String> failTasks) {
		this.failTasks = failTasks;
	}

	public boolean isSuccess() {
		return failTasks.isEmpty();
	}

	/** The ids of the jobs that were not dispatched. */
	public List<String> getFailTasks() {
		return failTasks;
	}
}
