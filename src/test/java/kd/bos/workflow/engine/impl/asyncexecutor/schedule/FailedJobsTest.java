package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/** A job whose handler throws: retried as its retry type says, then a dead letter. */
class FailedJobsTest {

	private static TimerJobEntity timer(ProcessEngineConfigurationImpl cfg, Long id) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getTimerJobEntityManager().findById(id));
	}

	private static DeadLetterJobEntity deadLetter(ProcessEngineConfigurationImpl cfg, Long id) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getDeadLetterJobEntityManager().findById(id));
	}

	private static JobEntity job(ProcessEngineConfigurationImpl cfg, Long id) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getJobEntityManager().findById(id));
	}

	@Test
	void failedJobWithRetriesLeftWaitsAsATimerJobWithOneRetryLess() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		JobEntity job = JobTestSupport.insertDueJob(cfg, "fail", 3);

		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> timer(cfg, job.getId()) != null));
		TimerJobEntity retry = timer(cfg, job.getId());
		assertEquals(2, retry.getRetries());
		assertTrue(retry.getDuedate().after(new Date()), "the retry waits the failed-job wait time");
		assertEquals(JobStateEnum.ERRORED.getNumber(), job(cfg, job.getId()).getState());
		assertNull(deadLetter(cfg, job.getId()));
	}

	@Test
	void lastRetryEndsAsDeadLetterThatTheManagementServiceMovesBackToExecutable() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		JobEntity job = JobTestSupport.insertDueJob(cfg, "fail", 1);

		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> deadLetter(cfg, job.getId()) != null));
		assertTrue(deadLetter(cfg, job.getId()).getExceptionMessage().contains("test job fails"));
		assertNull(timer(cfg, job.getId()));

		JobTestSupport.HEALED.add(job.getId());
		EngineTestSupport.start().getManagementService().moveDeadLetterJobToExecutableJob(job.getId(), 3);

		assertNull(deadLetter(cfg, job.getId()));
		assertTrue(JobTestSupport.await(() -> JobTestSupport.RAN.contains(job.getId())));
	}

	@Test
	void immediateRetryTypeRunsTheJobAgainAtOnceUntilTheRetriesAreUsed() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		JobEntity job = JobTestSupport.insertDueJob(cfg, "botp", 2);

		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> deadLetter(cfg, job.getId()) != null));
		assertEquals(2, JobTestSupport.RUNS.get(job.getId()));
		assertNull(timer(cfg, job.getId()));
	}
}
