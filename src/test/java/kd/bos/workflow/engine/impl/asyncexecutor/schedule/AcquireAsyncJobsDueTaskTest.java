package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

class AcquireAsyncJobsDueTaskTest {

	@Test
	void dueAsyncJobIsSentToTheHostAndRunByItsHandler() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		JobEntity job = JobTestSupport.insertDueJob(cfg, "ok", 3);

		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> JobTestSupport.RAN.contains(job.getId())));
	}
}
