package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

class AcquireTimerJobsTaskTest {

	@Test
	void dueTimerJobBecomesAnExecutableJobThatRuns() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		TimerJobEntity timer = JobTestSupport.insertDueTimerJob(cfg, "ok", 3);

		new AcquireTimerJobsTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> JobTestSupport.RAN.contains(timer.getId())));
		assertFalse(QueryServiceHelper.exists("wf_timerjob", timer.getId()));
	}
}
