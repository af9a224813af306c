/* Stand-in for the host platform: runs dispatched jobs on a background thread with the handler configured for their job type, once the dispatching transaction (if any) has committed; the thread's thread-locals are cleared after each job. */
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.util.ThreadLocals;

public class LocalJobDispatcher implements JobDispatcher {

	private static final Log log = LogFactory.getLog(LocalJobDispatcher.class);

	/** The host's configuration: the handler class of each job type. */
	private static final Map<JobType, String> HANDLERS = new HashMap<>();

	static {
		HANDLERS.put(JobType.WORKFLOW, "kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler");
	}

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "schedule-job-executor");
		t.setDaemon(true);
		return t;
	});

	@Override
	public JobDispatchBatchResult dispatchBatch(JobInfo[] jobInfos) {
		List<String> failTasks = new ArrayList<>();
		RequestContext current = RequestContext.get();
		for (JobInfo jobInfo : jobInfos) {
			String handlerClass = HANDLERS.get(jobInfo.getJobType());
			if (handlerClass == null) {
				failTasks.add(jobInfo.getId());
				continue;
			}
			RequestContext ctx = current == null ? new RequestContext() : current.copy();
			ctx.setUserId(String.valueOf(jobInfo.getRunByUserId()));
			TX.afterCommit(() -> EXECUTOR.execute(() -> run(handlerClass, ctx, jobInfo)));
		}
		return new JobDispatchBatchResult(failTasks);
	}

	private static void run(String handlerClass, RequestContext ctx, JobInfo jobInfo) {
		RequestContext.set(ctx);
		try {
			AbstractJobHandler handler = (AbstractJobHandler) Class.forName(handlerClass).newInstance();
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setTitle("JOB");
			messageInfo.setTaskId(jobInfo.getId());
			messageInfo.setMessageType(MessageType.WorkFlowJOB);
			messageInfo.setTenantId(ctx.getTenantId());
			messageInfo.setAccountId(ctx.getAccountId());
			Map<String, Object> body = new HashMap<>();
			body.put("job", jobInfo);
			messageInfo.setBody(body);
			handler.execute(ctx, messageInfo, jobInfo);
		} catch (Exception e) {
			log.error("schedule job " + jobInfo.getId() + " failed", e);
		} finally {
			RequestContext.set(null);
			ThreadLocals.clear();
		}
	}
}
