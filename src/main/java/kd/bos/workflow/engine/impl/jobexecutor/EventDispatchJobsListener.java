/*
 * Collects event jobs while a command is built and, once the command context has closed, hands
 * them all in one batch to EvtJobUtil for message sending. The other close callbacks only log.
 * Which send path is used depends only on whether a type was supplied.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

/**
 * 事件分发命令提交后回调，触发消息发送
 */
public class EventDispatchJobsListener implements CommandContextCloseListener {

	private Log log = LogFactory.getLog(this.getClass());
	private List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();

	/**
	 * Any non-null value switches closed() to the retry send path, whatever its content; null
	 * keeps the normal path.
	 */
	private String type;

	public EventDispatchJobsListener(EvtJobEntity job) {
		jobs.add(job);
	}

	public EventDispatchJobsListener(List<EvtJobEntity> jobs) {
		this.jobs.addAll(jobs);
	}

	public EventDispatchJobsListener(List<EvtJobEntity> jobs, String type) {
		this.jobs.addAll(jobs);
		this.type = type;
	}

	@Override
	public void closing(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenerclosing...");
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenerafterSessionsFlush...");
	}

	@Override
	public void closed(CommandContext commandContext) {
		if (type == null) {
			EvtJobUtil.sendMqDirect(jobs);
		} else {
			EvtJobUtil.sendRetryMqDirect(jobs);
		}
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenercloseFailure...");
	}

}
