package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** Task jobs (wf_taskjobrecord) run by the due-jobs schedule through the task-job strategy. */
class TaskJobTest {

	@Test
	void dueTaskMessageJobIsRunAndFinishedByTheDueJobsTask() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		MessageChannelTest.emailChannel();
		long type = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber, fchannels) VALUES (?, 'task', 'email')", new Object[] { type });
		try {
			long approver = TaskMessageTest.userWithMail();
			TaskEntity task = TaskMessageTest.startedTask(approver);
			ProcessTestSupport.waitForJobs(task.getBusinessKey());
			// the task's to-do job, stored again as a due task message job the way the verify SQL inserts one
			Long todoId = DB.query(DBRoute.workflow, "SELECT fid FROM t_wf_jobrecord WHERE fprocessinstanceid = ? AND fhandlertype = 'async-todo'",
					new Object[] { task.getProcessInstanceId() }, rs -> rs.next() ? rs.getLong(1) : null);
			JobEntity job = cfg.getJobEntityManager().create(BusinessDataServiceHelper.loadSingle(todoId, "wf_job"));
			job.setId(ID.genLongId());
			job.setJobType("taskMessage");
			job.setState("created");
			job.setLockExpirationTime(new Date(System.currentTimeMillis() - 60_000L));
			cfg.getCommandExecutor().execute(ctx -> {
				ctx.getExecuteJobManager().saveOrUpdateByVerifySql(true, job);
				return null;
			});
			StandInRecorder.CALLS.clear();

			new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

			assertTrue(TaskMessageTest.toDoMailTo(TaskMessageTest.address(approver)).isPresent());
			assertEquals("completed", DB.query(DBRoute.workflow, "SELECT fstate FROM t_wf_taskjobrecord WHERE fid = ?",
					new Object[] { job.getId() }, rs -> rs.next() ? rs.getString(1) : null));
		} finally {
			DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { type });
		}
	}
}
