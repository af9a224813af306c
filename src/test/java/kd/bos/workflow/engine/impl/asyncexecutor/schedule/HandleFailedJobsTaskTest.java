package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

class HandleFailedJobsTaskTest {

	@Test
	void deadTodoJobIsRunAgainAndRemovedWhenAWelinkChannelIsEnabled() {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		Map<String, JobHandler> handlers = cfg.getJobHandlers();
		JobHandler todo = handlers.get("async-todo");
		Set<Long> ran = ConcurrentHashMap.newKeySet();
		long channel = ID.genLongId();
		DeadLetterJobEntity dead = cfg.getCommandExecutor().execute(ctx -> {
			DeadLetterJobEntity job = ctx.getDeadLetterJobEntityManager().create();
			job.setJobHandlerType("async-todo");
			job.setJobHandlerConfiguration("{}");
			job.setJobType("message");
			job.setRetries(0);
			ctx.getDeadLetterJobEntityManager().insert(job);
			return job;
		});
		try {
			handlers.put("async-todo", new JobHandler() {
				@Override
				public String getType() {
					return "async-todo";
				}

				@Override
				public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext context) {
					ran.add(job.getId());
				}
			});
			DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_channel (fid, fnumber, fenable) VALUES (?, ?, ?)",
					new Object[] { channel, "welink", "1" });
			((MessageServiceImpl) MessageServiceUtil.getMessageService()).initMessageServiceConfig();

			new HandleFailedJobsTask().execute(RequestContext.get(), null);

			assertTrue(ran.contains(dead.getId()));
			assertFalse(QueryServiceHelper.exists("wf_deadletterjob", dead.getId()));
		} finally {
			handlers.put("async-todo", todo);
			DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_channel WHERE fid = ?", new Object[] { channel });
			((MessageServiceImpl) MessageServiceUtil.getMessageService()).initMessageServiceConfig();
		}
	}
}
