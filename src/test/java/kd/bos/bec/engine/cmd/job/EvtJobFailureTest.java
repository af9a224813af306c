/*
 * Tests how a failing plug-in job is handled, using the payload billno "fail" that makes
 * RecordingPlugin throw. With the "ignore" strategy the job becomes a dead letter. With "retry" it
 * waits in t_evt_timerjob and is rerun by AcquireEvtTimerJobsTask until its retries are used, then
 * it becomes a dead letter. An error notice configured for mail is expected among the recorded
 * mail calls. raiseFailing is shared by two tests and returns the dispatch id, passing the event
 * number back through a one-element array.
 */
package kd.bos.bec.engine.cmd.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.asyncexecutor.schedule.AcquireEvtTimerJobsTask;
import kd.bos.context.RequestContext;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.message.api.EmailInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.handler.EmailServiceHandler;

/** A service job whose plug-in throws: retried through the timer, then a dead letter. */
class EvtJobFailureTest {

	/** Raises a fresh event subscribed to the failing plug-in with the error strategy; gives the dispatch job's id. */
	static long raiseFailing(String errorStrategy, String[] evtOut) {
		String evt = EvtTestData.event("custom", null);
		EvtTestData.transferField(evt, "billno");
		long sub = EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
		// The error strategy is written straight into the subscription row after the subscription
		// is created.
		DB.execute(DBRoute.workflow, "UPDATE t_evt_subscription SET ferrorstrategy = ? WHERE fid = ?", new Object[] { errorStrategy, sub });
		// The caller must pass an array of at least one element; it receives the event number
		// there because the return value is the dispatch id.
		evtOut[0] = evt;
		return ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"fail\"}")).getId();
	}

	@Test
	void failingJobWithoutRetryBecomesADeadLetter() {
		String[] evt = new String[1];
		long dispatch = raiseFailing("ignore", evt);

		// Only one plug-in run happened, so "ignore" does not retry.
		assertEquals(1, RecordingPlugin.count(evt[0]));
		List<Map<String, Object>> dead = EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", dispatch);
		assertEquals(1, dead.size());
		// The dead letter keeps the plug-in's exception text.
		assertTrue(String.valueOf(dead.get(0).get("fexceptionmsg")).contains("plug-in failed"));
		assertEquals(0, EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch).size());
	}

	@Test
	void theErrorNoticeByMailAloneIsHandedToTheMailSender() throws InterruptedException {
		EngineTestSupport.start();
		// Adds the email channel only if none exists, so repeated runs do not insert a second
		// channel with the same number.
		if (!QueryServiceHelper.exists("msg_channel", new QFilter[] { new QFilter("number", "=", "email") })) {
			DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_channel (fid, fnumber, fenable, fserviceclass, fsmtphost, fsmtpport, fmobileappconfig) "
					+ "VALUES (?, 'email', '1', ?, 'smtp.example.test', '25', '{\"auth\":\"false\"}')",
					new Object[] { ID.genLongId(), EmailServiceHandler.class.getName() });
		}
		((MessageServiceImpl) MessageServiceUtil.getMessageService()).initMessageServiceConfig();
		// The new user gets an email address, which gives the notice a mail receiver.
		long user = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_sec_user (fid, fnumber, femail) VALUES (?, ?, ?)",
				new Object[] { user, "u" + user, "u" + user + "@example.test" });
		// The title contains the user id, so this test's mail can be told apart from others among
		// the recorded calls.
		String title = "failed " + user;
		// receivervalue is itself a JSON array held in a string, which is why its quotes are
		// escaped a second time.
		String notify = "{\"notifytype\":\"email\",\"title\":\"" + title + "\",\"content\":\"the plug-in failed\","
				+ "\"receivervalue\":\"[{\\\"type\\\":\\\"person\\\",\\\"value\\\":\\\"" + user + "\\\"}]\"}";
		String evt = EvtTestData.event("custom", null);
		EvtTestData.transferField(evt, "billno");
		long sub = EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
		DB.execute(DBRoute.workflow, "UPDATE t_evt_subscription SET ferrorstrategy = 'ignore', ferrornotify = ? WHERE fid = ?",
				new Object[] { notify, sub });

		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"fail\"}");

		// Mail sending is awaited instead of checked at once, and the list is read under its lock.
		// A matching entry has "email" as element 0 and an argument array whose first item is the
		// EmailInfo.
		assertTrue(JobTestSupport.await(() -> {
			synchronized (StandInRecorder.CALLS) {
				return StandInRecorder.CALLS.stream().anyMatch(c -> "email".equals(c[0])
						&& title.equals(((EmailInfo) ((Object[]) c[1])[0]).getTitle()));
			}
		}));
	}

	@Test
	void retriedJobWaitsAsATimerJobUntilTheRetriesAreUsed() {
		String[] evt = new String[1];
		long dispatch = raiseFailing("retry", evt);

		// After the first failure there is exactly one timer job waiting and no dead letter yet.
		List<Map<String, Object>> timers = EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch);
		assertEquals(1, timers.size());
		assertEquals(0, EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", dispatch).size());
		// The retry count stored on the timer row sets the loop bound.
		int retries = ((Number) timers.get(0).get("fretries")).intValue();

		// each due timer is run again by the timer task, till the last try makes a dead letter
		for (int i = 0; i < retries && !timers.isEmpty(); i++) {
			// A due date one minute back makes the timer task treat the timer as due on this pass.
			DB.execute(DBRoute.workflow, "UPDATE t_evt_timerjob SET fduedate = ? WHERE fsrcjobid = ?",
					new Object[] { new java.util.Date(System.currentTimeMillis() - 60000), dispatch });
			new AcquireEvtTimerJobsTask().execute(RequestContext.get(), new HashMap<>());
			// Re-reads the timers; the loop stops early once the timer row has gone.
			timers = EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch);
		}
		assertEquals(0, timers.size());
		List<Map<String, Object>> dead = EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", dispatch);
		assertEquals(1, dead.size());
		// the dead letter still names the subscription (and the event and service) the timer carried
		assertEquals(EvtTestData.rows("t_evt_subscription", "feventnumber", evt[0]).get(0).get("fid"), dead.get(0).get("fexecutionid"));
		// The dead letter's fprocessinstanceid column holds the event's id.
		assertEquals(EvtTestData.eventId(evt[0]), dead.get(0).get("fprocessinstanceid"));
		// One first run plus one run per retry; for example, an fretries value of 3 gives 4
		// plug-in runs.
		assertEquals(retries + 1, RecordingPlugin.count(evt[0]));
	}
}
