/*
 * Runs one async job on a thread: it sends an ExecuteAsyncJobCmd for the job through the engine's
 * command executor, warns if there is no job, and on failure hands the job to JobUtil's failed-job
 * handling. SQL-save verification errors are logged and swallowed both when running and when
 * handling failure, a request-timeout error is recast before handling, and only an error raised by
 * the failure handling itself is rethrown as a KDException.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.BizErrorInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFRequestTimeoutException;
import kd.bos.workflow.exception.WFVerifySqlSaveException;

/**
 * 异步任务：回调线程
 */
public class ExecuteAsyncRunnable implements Runnable {
    private static Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

    protected ExecuteJob job;
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * With this constructor job stays null, so run only logs a warning unless job is assigned
     * later.
     */
    public ExecuteAsyncRunnable(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }
    
    public void run() {
        if (job != null) {
            try {
                processEngineConfiguration.getCommandExecutor().execute(new ExecuteAsyncJobCmd(job));
            }catch(WFVerifySqlSaveException vex) {
            	// Verification failures are only logged; the job is not passed to failed-job
            	// handling.
            	log.error(String.format("Wf VerifySqlError jobId[%s] on finished: %s", job.getId(),vex.getMessage()));
            }catch (Throwable exception) {
            	try {
            		BizErrorInfo bizErrorInfo = ExceptionUtil.getErrorCodeAndMsg(exception);
            		// A matching timeout code replaces the caught error with a
            		// WFRequestTimeoutException, so both the log message and the failed-job
            		// handler see that type instead of the original.
            		if(BosErrorCode.govRequestTimeout.getCode().equals(bizErrorInfo.getErrCode())) {
            			// 任务操作接口超时
            			exception = new WFRequestTimeoutException();
            		}
            		
            		String message = "Job " + job.getId() + " failed to execute, error msg is ["
                            + WfUtils.getExceptionStacktrace(exception) + "],try to handle failed job.";
            		
                    log.error(message);
                    handleFailedJob(exception);
                } catch(WFVerifySqlSaveException vex) {
                	log.error(String.format("Wf handleFailedJob VerifySqlError jobId[%s] on errored: %s", job.getId(),vex.getMessage()));
                } catch (Exception e) {
                	// Logs the job's original failure, then wraps the handler's own error in the
                	// exception thrown to the caller.
                	String message = "Job " + job.getId() + " failed to retry, error msg is ["
                            + WfUtils.getExceptionStacktrace(exception) + "], will throw exceptions to jobprocess.";
                	log.info(message);
                	throw new KDException(e, WFErrorCode.jobExecutingError(), job.getId(),WfUtils.getExceptionStacktrace(e));
                }
            }
            
        } else {
            log.warn("ExecuteAsyncRunnable Job is null!");
        }
    }

    /**
     * Protected so subclasses can change failure handling; the default passes this runnable's
     * configuration and job to JobUtil.
     */
    protected void handleFailedJob(Throwable exception) {
    	
        JobUtil.handleFailedJob(processEngineConfiguration, job, exception);
        
    }
}
