/*
 * Operations a job-handling strategy offers for one job source. These cover turning a message body
 * into a job, finding jobs with or without a lock, updating job state and error text, deletion and
 * expiry scans. JobHandleStrategyFactory picks the implementation for each source and job type.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public interface JobHandleStrategy {

    ExecuteJob extraMessageToJob(Map body);

    /**
     * The lock flag requests a locked read; error handlers pass true before modifying the record
     * and false for plain checks.
     */
    ExecuteJob findJob(Long jobId, boolean lock);

    void notifyJobFinished(ExecuteJob job);

    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl configuration);

    void setSource(String source);

    List<? extends ExecuteJob> findExpiredJobs(String source);

    void updateJobState(ExecuteJob job, boolean waitFinised);

    void updateJobErrorMsg(Long jobId, String errorMsg);

    void deleteJob(ExecuteJob job);

    List<ExecuteJob> findJobs(List<Long> excutions, boolean containShadow);
}
