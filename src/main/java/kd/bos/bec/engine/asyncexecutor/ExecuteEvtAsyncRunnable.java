/*
 * Runs one asynchronous event job by passing it to the process engine's command executor as an
 * ExecuteAsyncEvtJobCmd. A SQL verification error is only logged. Any other throwable goes to
 * handleFailedJob, after a gateway request timeout is first replaced by a
 * WFRequestTimeoutException. If the failure handling itself throws anything other than a SQL
 * verification error, run rethrows it as a KDException.
 */
package kd.bos.bec.engine.asyncexecutor;

import kd.bos.bec.engine.cmd.job.ExecuteAsyncEvtJobCmd;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.BizErrorInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFRequestTimeoutException;
import kd.bos.workflow.exception.WFVerifySqlSaveException;

/**
 * 异步任务执行可执行任务Runnable
 */
public class ExecuteEvtAsyncRunnable implements Runnable {

  private static Log log = LogFactory.getLog(ExecuteEvtAsyncRunnable.class);

  protected ExecuteJob job;
  protected ProcessEngineConfigurationImpl processEngineConfiguration;

  /**
   * Leaves job null, so run only logs an error and returns while no job has been set.
   */
  public ExecuteEvtAsyncRunnable(ProcessEngineConfigurationImpl processEngineConfiguration) {
    this.processEngineConfiguration = processEngineConfiguration;
  }

  public ExecuteEvtAsyncRunnable(ExecuteJob job,
      ProcessEngineConfigurationImpl processEngineConfiguration) {
    this.job = job;
    this.processEngineConfiguration = processEngineConfiguration;
  }

  @Override
  public void run() {
    if (job == null) {
      log.error("ExecuteAsyncRunnable Job is null!");
      return;
    }
    try {

      processEngineConfiguration.getCommandExecutor()
          .execute(new ExecuteAsyncEvtJobCmd(job));

    } catch (WFVerifySqlSaveException exception) {
      log.error(String.format("evtId--%s--VerifySqlError : %s on finished.", job.getId(),
          exception.getMessage()));

    } catch (Throwable e) {
      Throwable exception = e;
      try {
        BizErrorInfo bizErrorInfo = ExceptionUtil.getErrorCodeAndMsg(exception);
        // A gateway request-timeout error code is swapped for WFRequestTimeoutException, so the
        // handler and the debug log see that type instead of the original throwable.
        if (BosErrorCode.govRequestTimeout.getCode().equals(bizErrorInfo.getErrCode())) {
          exception = new WFRequestTimeoutException();
        }
        String message = "Job " + job.getId() + " failed to execute, error msg is ["
            + WfUtils.getExceptionStacktrace(exception) + "],try to handle failed job.";
        log.debug(message);
        handleFailedJob(exception);
      } catch (WFVerifySqlSaveException WFVerifySqlSaveException1) {
        log.error(String.format("BEC handleFailedJob VerifySqlError jobId[%s] on errored: %s",
            job.getId(), WFVerifySqlSaveException1.getMessage()));

      } catch (Exception e1) {
        String message = "Job " + job.getId() + " failed to retry, error msg is ["
            + WfUtils.getExceptionStacktrace(exception)
            + "], will throw exceptions to jobprocess.";
        log.warn(message);
        // Any other failure of the handler leaves run as a KDException carrying the job id and the
        // handler's own stack trace.
        throw new KDException(e1, WFErrorCode.jobExecutingError(),
            new Object[]{job.getId(), WfUtils.getExceptionStacktrace(e1)});
      }
    }
  }

  /**
   * Overridable hook; by default it delegates to EvtJobUtil with the engine configuration and this
   * job.
   */
  protected void handleFailedJob(Throwable exception) {
    EvtJobUtil.handleFailedJob(this.processEngineConfiguration, job, exception);
  }


}
