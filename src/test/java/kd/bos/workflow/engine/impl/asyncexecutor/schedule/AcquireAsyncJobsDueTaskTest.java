/*
 * Simulates an executable job whose queue message was lost. The test starts a process with a due
 * boundary timer, then moves the timer to an executable job without running it. It sets the job
 * record's lock expiry a minute into the past. One run of the due task must then execute the job,
 * and the test sees this when the instance moves from audit1 to late.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

class AcquireAsyncJobsDueTaskTest {

	@Test
	void dueTaskRunsAProcessJobWhoseMessageWasLost() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTimerJobsTest.startWithDueTimer(cfg, bill);
		// the fired timer is stored as an executable job but never sent, as when the queue lost the message
		JobEntity job = cfg.getCommandExecutor().execute(ctx -> {
			TimerJobEntity timer = ctx.getTimerJobEntityManager().findJobsByProcessInstanceId(pi).get(0);
			return ctx.getJobManager().moveTimerJobToExecutableJob(timer);
		});
		// The lock expiry of the job record is set a minute before now, so the due task finds the
		// job past its lock.
		DB.execute(DBRoute.workflow, "UPDATE t_wf_jobrecord SET flockexptime = ? WHERE fid = ?",
				new Object[] { new Date(System.currentTimeMillis() - 60_000L), job.getId() });
		// The instance still waits at audit1 here, so any later move to late comes from the due
		// task.
		assertEquals("audit1", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());

		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		// The job runs on the host's job thread, so the result is polled for up to ten seconds.
		assertTrue(JobTestSupport.await(() -> ProcessTimerJobsTest.movedToLate(pi)));
	}
}
