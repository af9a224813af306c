/*
 * Handles queued jobs produced outside the workflow engine. The whole job is built from the
 * message map and nothing is read from or written to the local job tables. The lookup, update and
 * delete methods only log or return empty results.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 *
 * 当消息队列消费到非wf 产生的job消息时，使用此策略进行消息处理
 *
 *
 */
public class OtherSystemJobHandleStrategy implements JobHandleStrategy {
    private static Log logger = LogFactory.getLog(OtherSystemJobHandleStrategy.class);
    private ProcessEngineConfigurationImpl pf;
    private String source;
	@Override
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.pf = processEngineConfiguration;

	}

	@Override
	public void setSource(String source) {
		// The stored source is always "MQ", whatever value is passed.
		this.source = "MQ";
	}

	/**
	 * A job is built only when the message holds a non-empty jobHandlerConfiguration. That
	 * configuration first restores the request context, and the map is then converted by JobUtil.
	 * Any other message yields null.
	 */
	@Override
	public ExecuteJob extraMessageToJob(Map jsonObject) {
		if (jsonObject != null) {
			// 目前仅支持：所有信息均来源于消息队列，不查找本地数据库

			String configuration = (String) jsonObject.get("jobHandlerConfiguration");
			if (WfUtils.isNotEmpty(configuration)) {
				WfUtils.restoreRequestContext(configuration);
				return JobUtil.extraToJobEntity(jsonObject);
			}

		}
		return null;
	}

	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		logger.debug("enter notifyJobFinished");

	}

	/**
	 * Returns null here and in findExpiredJobs, while findJobs returns an empty list, so callers
	 * must handle both.
	 */
	@Override
	public ExecuteJob findJob(Long id, boolean cache) {
		return null;
	}

	@Override
	public List<ExecuteJob> findExpiredJobs(String dbKey) {
		return null;
	}

	@Override
	public void updateJobState(ExecuteJob wfJob, boolean cache) {
		logger.debug("enter updateJobState");
	}

	@Override
	public void updateJobErrorMsg(Long taskId, String error) {
		logger.debug("enter updateJobErrorMsg");

	}

	@Override
	public void deleteJob(ExecuteJob wfJob) {
		logger.debug("enter deleteJob");
	}

	public ProcessEngineConfigurationImpl getPf() {
		return pf;
	}

	public void setPf(ProcessEngineConfigurationImpl pf) {
		this.pf = pf;
	}

	public String getSource() {
		return source;
	}

	@Override
	public List<ExecuteJob> findJobs(List<Long> ids, boolean cache) {
		return new ArrayList<ExecuteJob>();
	}

}
