/*
 * Checks that HandleFailedJobsTask picks up a dead to-do job of a task and sends it again. The
 * shared routine registers the mail channel and a 'task' message type and starts a task. Inside
 * one command it turns that task's to-do job into a dead letter job, then enables a further
 * channel row, reloads the message service config and runs the handler. The mail must reach the
 * approver and the dead letter row must be gone. The finally block deletes the rows it inserted
 * and reloads the config, so later tests see the earlier channel setup.
 */
package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.HandleFailedJobsTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

class HandleFailedJobsTaskTest {

	@Test
	void deadToDoJobOfATaskIsSentAgainAndRemovedWhenAWelinkChannelIsEnabled() throws Exception {
		// null leaves out the config centre row.
		deadToDoJobIsSentAgain(null);
	}

	@Test
	void deadToDoJobIsSentAgainWhileTheBusinessFieldRepairFails() throws Exception {
		// A name that is not an entity is written as the repair setting, so the repair step fails
		// while the resend must still succeed.
		deadToDoJobIsSentAgain("nosuchentity");
	}

	/** The repair setting, when given, is a config centre row for the run. */
	private static void deadToDoJobIsSentAgain(String repairEntities) throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		MessageChannelTest.emailChannel();
		long type = ID.genLongId();
		long channel = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber, fchannels) VALUES (?, 'task', 'email')", new Object[] { type });
		try {
			long approver = TaskMessageTest.userWithMail();
			TaskEntity task = TaskMessageTest.startedTask(approver);
			// the task's to-do job is made again and dies before it is sent
			DeadLetterJobEntity dead = cfg.getCommandExecutor().execute(ctx -> {
				ctx.getMessageService().createToDo(task.getId());
				List<JobEntity> jobs = ctx.getJobEntityManager().findJobsByProcessInstanceId(task.getProcessInstanceId());
				JobEntity todo = jobs.stream().filter(j -> "async-todo".equals(j.getJobHandlerType())).findFirst().get();
				// Moves the job to the dead letter table with a made-up cause; the returned
				// entity's id is checked at the end.
				return ctx.getJobManager().moveJobToDeadLetterJob(todo, new IllegalStateException("channel down"));
			});
			// Lets the bill's other jobs finish before the recorded calls are cleared, so only
			// mail sent by the retry counts.
			ProcessTestSupport.waitForJobs(task.getBusinessKey());
			StandInRecorder.CALLS.clear();
			// Inserts an enabled channel row, then reloads the message service config so the
			// running service sees it.
			DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_channel (fid, fnumber, fenable) VALUES (?, ?, ?)",
					new Object[] { channel, "welink", "1" });
			((MessageServiceImpl) MessageServiceUtil.getMessageService()).initMessageServiceConfig();
			if (repairEntities != null) {
				// The config centre row reuses the channel's id as its fid, which the finally
				// block relies on to delete it.
				DB.execute(DBRoute.workflow, "INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (?, ?, ?)",
						new Object[] { channel, "workflow.task.needUpdateExtFieldEntitynumbers", repairEntities });
			}

			// Runs the failed-jobs handler once on the current request context.
			new HandleFailedJobsTask().execute(RequestContext.get(), null);

			assertTrue(JobTestSupport.await(() -> TaskMessageTest.toDoMailTo(TaskMessageTest.address(approver)).isPresent()));
			// The retried job's dead letter row no longer exists.
			assertFalse(QueryServiceHelper.exists("wf_deadletterjob", dead.getId()));
		} finally {
			DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { type });
			DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_channel WHERE fid = ?", new Object[] { channel });
			DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fid = ?", new Object[] { channel });
			((MessageServiceImpl) MessageServiceUtil.getMessageService()).initMessageServiceConfig();
		}
	}
}
