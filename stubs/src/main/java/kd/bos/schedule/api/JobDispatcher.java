/* Stand-in for the host platform: dispatches schedule jobs to their handlers. */
package kd.bos.schedule.api;

public interface JobDispatcher {

	JobDispatchBatchResult dispatchBatch(JobInfo[] jobInfos);
}
