/*
 * Job manager whose hint overrides register a ScheduleJobAddedNotification as a close listener on
 * the current command context, so that notification is deferred until that context closes rather
 * than sent at once. One override handles a single job and the other a list. Each override opens a
 * trace span, tagged with the job id or a fixed tag, around the registration.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.ScheduleJobAddedNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 工作流作业管理器扩展类,在命令上下文关闭时发送作业通知
 *
 */
public class ScheduleBasedJobManager extends DefaultJobManager {

	public ScheduleBasedJobManager(ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
		super(processEngineConfigurationImpl);
	}

	@Override
	protected void hintAsyncExecutor(JobEntity job) {
		// The span covers only registering the listener; the later sending happens outside it,
		// after this try block has closed it.
		try (TraceSpan tracer = Tracer.create("WF_JOB",
				WfTracerHelper.wrapTagValue("prepareMessageToSend", String.valueOf(job.getId())));){
			
			logger.debug("addCloseListener to sendMQ when flush DB.");
			//在本次事务flush DB时可以接收到该监听事件
			ScheduleJobAddedNotification jobAddedNotification = new ScheduleJobAddedNotification(job);
			// Needs an active command context, and each call adds its own listener, so jobs hinted
			// one at a time get one notification each.
			getCommandContext().addCloseListener(jobAddedNotification);
		
		}

	}

	@Override
	protected void hintAsyncExecutor(List<JobEntity> jobs) {
		try (TraceSpan tracer = Tracer.create("WF_JOB",
				WfTracerHelper.wrapTagValue("prepareSendJobsToMQ"));){
			
			logger.debug("addCloseListener to sendMQ when flush DB...");
			// The whole list shares a single listener, rather than one per job as in the
			// single-job overload.
			ScheduleJobAddedNotification jobAddedNotification = new ScheduleJobAddedNotification(jobs);
			getCommandContext().addCloseListener(jobAddedNotification);
		}

	}

}
