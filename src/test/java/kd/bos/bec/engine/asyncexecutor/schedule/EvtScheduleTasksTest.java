/*
 * Tests two schedule tasks against jobs put into a chosen state by hand. Each test makes a fresh
 * event with one enabled RecordingPlugin subscription, writes the job state directly, runs the
 * task with the current RequestContext, and then checks the plug-in count or the timer and
 * dead-letter tables.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.cmd.job.GetEventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;

/** The event centre's schedule tasks: due jobs left unsent, and suspending a subscription's retries. */
class EvtScheduleTasksTest {

	/**
	 * Adds billno as a passed-on field and one enabled plug-in subscription, and returns the
	 * subscription id for later updates to its row.
	 */
	private static long subscription(String evt) {
		EvtTestData.transferField(evt, "billno");
		return EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
	}

	@Test
	void dueTaskRunsAnEventJobWhoseMessageWasLost() {
		String evt = EvtTestData.event("custom", null);
		subscription(evt);
		// the dispatch job is stored but never sent, as when the queue lost the message
		EvtJobEntity job = EngineTestSupport.start().getManagementService().executeCommand((Command<EvtJobEntity>) ctx -> {
			EvtJobEntity j = new GetEventTriggerCmd(evt, "{\"billno\":\"D-1\"}").execute(ctx);
			ctx.getEvtJobEntityManager().insert(j);
			return j;
		});
		// A lock expiry one minute in the past makes the job look abandoned, which is what the due
		// task looks for.
		DB.execute(DBRoute.workflow, "UPDATE t_evt_jobrecord SET flockexptime = ? WHERE fid = ?",
				new Object[] { new Date(System.currentTimeMillis() - 60000), job.getId() });
		// Confirms that nothing ran before the task, so the later count of 1 comes from the task.
		assertEquals(0, RecordingPlugin.count(evt));

		new AcquireAsyncEvtJobsDueTask().execute(RequestContext.get(), new HashMap<>());

		assertEquals(1, RecordingPlugin.count(evt));
	}

	@Test
	void suspendTaskMovesTheSubscriptionsWaitingRetriesToTheDeadLetters() {
		String evt = EvtTestData.event("custom", null);
		long sub = subscription(evt);
		// With the retry strategy, a failing run is kept as a timer job rather than going straight
		// to the dead letters.
		DB.execute(DBRoute.workflow, "UPDATE t_evt_subscription SET ferrorstrategy = 'retry' WHERE fid = ?", new Object[] { sub });
		long dispatch = ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"fail\"}")).getId();
		// The payload "fail" makes the plug-in throw, so exactly one retry timer is waiting for
		// this dispatch.
		assertEquals(1, EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch).size());

		Map<String, Object> param = new HashMap<>();
		// Parameters are passed as strings, including the id and the boolean flag.
		param.put("subscriptionId", String.valueOf(sub));
		param.put("ifMoveToDeadLetter", "true");
		// up to a day ahead, so the waiting retry counts as due
		param.put("dateTimestampUp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L)));
		new AcquireEvtSuspendJobsTask().execute(RequestContext.get(), param);

		// The timer row is gone and one dead letter exists for the same dispatch.
		assertEquals(0, EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch).size());
		assertEquals(1, EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", dispatch).size());
	}
}
