/*
 * Three tests drive failing process jobs through the retry and dead-letter paths. startStuck
 * deploys a gateway whose only outgoing flow needs an amount over 100, so a bill of 1 gives its
 * job no way on. startFailingPluginProcess deploys an auto node whose plug-in throws the data
 * mutex error on every run. The timer and dead-letter helpers each read inside their own command.
 * The tests poll with JobTestSupport.await because jobs run on the host's job thread. A retry's
 * wait is skipped by backdating its due date instead of sleeping.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/**
 * Failed process jobs: a node plug-in's data mutex error is retried as a timer job with one retry fewer, then a dead letter;
 * a gateway that finds no way for the bill (an error the engine retries not) is a dead letter until moved back.
 */
class FailedJobsTest {

	/** Starts, for a bill of amount 1, a process whose gateway only lets bills over 100 on to audit1. */
	private static Long startStuck(String bill) {
		// The root comes from a fresh key; shapes go into its childShapes array and flows are
		// added by id, source, target and condition.
		JSONObject root = ProcessTestSupport.root(ProcessTestSupport.newKey());
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("gw", "ExclusiveGateway", "gw"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("audit1", "audit1", EngineTestSupport.USER_ID));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f0", "start", "gw", null);
		// A bill of amount 1 fails this condition; after the bill is set to 500 it passes.
		ProcessTestSupport.flow(root, "f1", "gw", "audit1", "${model.amount > 100}");
		ProcessTestSupport.flow(root, "f2", "audit1", "end", null);
		return ProcessTestSupport.startProcess(ProcessTestSupport.deploy(root).getKey(), bill, new HashMap<>());
	}

	/**
	 * The instance's stored timer jobs are read inside a command.
	 */
	private static List<TimerJobEntity> timers(ProcessEngineConfigurationImpl cfg, Long pi) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getTimerJobEntityManager().findJobsByProcessInstanceId(pi));
	}

	/**
	 * The instance's dead-letter jobs are read the same way, inside a command of their own.
	 */
	private static List<DeadLetterJobEntity> deadLetters(ProcessEngineConfigurationImpl cfg, Long pi) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(pi));
	}

	@Test
	void failureIsADeadLetterThatTheManagementServiceMovesBackOnceTheBillIsMended() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = startStuck(bill);
		// The test waits for exactly one dead letter; no task may exist while the job is dead.
		assertTrue(JobTestSupport.await(() -> deadLetters(cfg, pi).size() == 1));
		DeadLetterJobEntity dead = deadLetters(cfg, pi).get(0);
		// The message names the gateway id "gw" and is also passed as the assertion message.
		assertTrue(dead.getExceptionMessage().contains("gw"), dead.getExceptionMessage());
		assertTrue(ProcessTestSupport.tasks(pi).isEmpty());

		// The bill table sits on the sys route as "t_" plus the bill entity; an amount of 500
		// makes flow f1's condition true.
		DB.execute(DBRoute.of("sys"), "UPDATE t_" + ProcessTestSupport.BILL + " SET famount = 500 WHERE fid = ?", new Object[] { Long.valueOf(bill) });
		// The dead letter goes back as an executable job with 3 retries, through a service from
		// EngineTestSupport.start.
		EngineTestSupport.start().getManagementService().moveDeadLetterJobToExecutableJob(dead.getId(), 3);

		// The dead letter is gone right after the call, while the task appears only once the job
		// has run.
		assertTrue(deadLetters(cfg, pi).isEmpty());
		assertTrue(JobTestSupport.await(() -> !ProcessTestSupport.tasks(pi).isEmpty()));
		assertEquals("audit1", ProcessTestSupport.tasks(pi).get(0).getTaskDefinitionKey());
	}

	/** The auto node's plug-in finds the bill locked on every run. */
	@Test
	void failingPluginJobIsRetriedAsATimerJobWithOneRetryFewerThenADeadLetter() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		Long pi = startFailingPluginProcess();

		// For retries 2 and then 1, each pass waits for the single retry timer and checks its
		// count and future due date. It then backdates the timer and runs the acquire task, whose
		// failing run leaves the next retry or, after 1, the dead letter.
		for (int retries = 2; retries > 0; retries--) {
			assertTrue(JobTestSupport.await(() -> timers(cfg, pi).size() == 1));
			TimerJobEntity retry = timers(cfg, pi).get(0);
			assertEquals(retries, retry.getRetries());
			assertTrue(retry.getDuedate().after(new Date()), "the retry waits the failed-job wait time");
			// The new due date is written in a command through the timer manager, so the acquire
			// task finds the timer due at once.
			cfg.getCommandExecutor().execute(ctx -> {
				retry.setDuedate(new Date(System.currentTimeMillis() - 60_000L));
				ctx.getTimerJobEntityManager().update(retry);
				return null;
			});
			new AcquireTimerJobsTask().execute(RequestContext.get(), null);
		}
		assertTrue(JobTestSupport.await(() -> deadLetters(cfg, pi).size() == 1));
		// "is locked" comes from FailingWorkflowPlugin's error text.
		assertTrue(deadLetters(cfg, pi).get(0).getExceptionMessage().contains("is locked"), deadLetters(cfg, pi).get(0).getExceptionMessage());
		// After the last retry the job exists only as the dead letter, with no timer left.
		assertTrue(timers(cfg, pi).isEmpty());
	}

	/** A plug-in job waiting as a timer job for its retry is moved to the dead letters by the management service. */
	@Test
	void waitingRetryIsMovedToTheDeadLettersByTheManagementService() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		Long pi = startFailingPluginProcess();
		// The test waits until the first failure has left its retry timer.
		assertTrue(JobTestSupport.await(() -> timers(cfg, pi).size() == 1));

		// The timer job's id is passed to moveJobToDeadLetterJob.
		EngineTestSupport.start().getManagementService().moveJobToDeadLetterJob(timers(cfg, pi).get(0).getId());

		assertTrue(timers(cfg, pi).isEmpty());
		assertEquals(1, deadLetters(cfg, pi).size());
		// The dead letter keeps the element id "auto" of the failing node.
		assertEquals("auto", deadLetters(cfg, pi).get(0).getElementId());
	}

	/** Starts start → auto node whose plug-in fails (the bill is locked) → end. */
	private static Long startFailingPluginProcess() {
		JSONObject auto = ProcessTestSupport.shape("auto", "AutoTask", "auto");
		JSONObject info = new JSONObject();
		// The extItf entry holds the formatted plug-in value built from the plug-in's class name.
		info.put("extItf", ExternalInterfaceUtil.getFormattedValue(ExtItfConstants.PLUGIN, FailingWorkflowPlugin.class.getName()));
		// The node's extItf property is a list of JSON strings, here holding a single entry.
		auto.getJSONObject("properties").put("extItf", Collections.singletonList(info.toJSONString()));
		JSONObject root = ProcessTestSupport.root(ProcessTestSupport.newKey());
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		root.getJSONArray("childShapes").add(auto);
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f0", "start", "auto", null);
		ProcessTestSupport.flow(root, "f1", "auto", "end", null);
		// The bill amount does not matter here, since the plug-in fails whatever the bill holds.
		return ProcessTestSupport.startProcess(ProcessTestSupport.deploy(root).getKey(), ProcessTestSupport.newBill(BigDecimal.ONE), new HashMap<>());
	}
}
