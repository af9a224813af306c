/*
 * Tests the devops rules that ManualCalculateRuleCmd marks on a subscription: suspendSub, noRetry
 * and isolateSlowqueue. Each test makes a fresh event with one enabled RecordingPlugin
 * subscription, marks it, raises the event, and checks the abnormal-instance, timer or dead-letter
 * tables, or which queue the service job's log names. queueOfServiceJob turns that log text into
 * "ordinary" or "slow".
 */
package kd.bos.bec.engine.devops.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.cmd.job.RevokEvtAbnormalInstanceCmd;
import kd.bos.bec.engine.devops.rule.calculate.cmd.ManualCalculateRuleCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.ManagementService;

/** Devops rules marked on a subscription: suspend (jobs parked as abnormal instances, revoked back) and no retry. */
class EvtDevopsRuleTest {

	/**
	 * Goes through EngineTestSupport.start() on every call and hands back its management service.
	 */
	private static ManagementService management() {
		return EngineTestSupport.start().getManagementService();
	}

	private static long subscription(String evt) {
		EvtTestData.transferField(evt, "billno");
		return EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
	}

	@Test
	void suspendedSubscriptionParksItsJobsTillTheyAreRevoked() {
		String evt = EvtTestData.event("custom", null);
		long sub = subscription(evt);
		// The subscription is suspended before the event is raised, so the raised job can only be
		// parked.
		management().executeCommand(new ManualCalculateRuleCmd(sub, "suspendSub", new LocaleString("test")));

		long dispatch = ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"S-1\"}")).getId();

		// The plug-in has not run; the job instead sits in t_evt_abnormalinstance under the
		// dispatch id.
		assertEquals(0, RecordingPlugin.count(evt));
		List<Map<String, Object>> parked = EvtTestData.rows("t_evt_abnormalinstance", "fsrcjobid", dispatch);
		assertEquals(1, parked.size());

		// Revoking by the parked row's id runs the job and removes the row.
		management().executeCommand(new RevokEvtAbnormalInstanceCmd(Collections.singletonList((Long) parked.get(0).get("fid"))));

		assertEquals(1, RecordingPlugin.count(evt));
		assertEquals(0, EvtTestData.rows("t_evt_abnormalinstance", "fsrcjobid", dispatch).size());
	}

	@Test
	void noRetryRuleSendsAFailingRetriedJobStraightToTheDeadLetters() {
		String evt = EvtTestData.event("custom", null);
		long sub = subscription(evt);
		// The retry strategy would normally keep a failed job as a timer; the noRetry rule is
		// expected to override that.
		DB.execute(DBRoute.workflow, "UPDATE t_evt_subscription SET ferrorstrategy = 'retry' WHERE fid = ?", new Object[] { sub });
		management().executeCommand(new ManualCalculateRuleCmd(sub, "noRetry", new LocaleString("test")));

		long dispatch = ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"fail\"}")).getId();

		assertEquals(0, EvtTestData.rows("t_evt_timerjob", "fsrcjobid", dispatch).size());
		assertEquals(1, EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", dispatch).size());
	}

	/** The queue the service job of the dispatch ran from, as its event log tells. */
	private static String queueOfServiceJob(long dispatch) {
		// Reads the service job from the history table first, then the live one, and takes the
		// first row's id.
		List<Map<String, Object>> jobs = EvtTestData.rows("t_evt_hijobrecord", "fsrcjobid", dispatch);
		jobs.addAll(EvtTestData.rows("t_evt_jobrecord", "fsrcjobid", dispatch));
		Object jobId = jobs.get(0).get("fid");
		// The job's log may be in either log table, so both are merged and the first entry is
		// used.
		List<Map<String, Object>> logs = EvtTestData.rows("t_evt_log", "fjobid", jobId);
		logs.addAll(EvtTestData.rows("t_evt_jobrecordlog", "fjobid", jobId));
		String content = String.valueOf(logs.get(0).get("flogdata_tag"));
		// "job_queue_retry" is checked first because it also contains "job_queue". Anything else
		// is returned as raw log text, so a failed assertion shows the log.
		return content.contains("job_queue_retry") ? "slow" : content.contains("job_queue") ? "ordinary" : content;
	}

	@Test
	void isolatedSubscriptionRunsFromTheSlowQueue() {
		String evt = EvtTestData.event("custom", null);
		long sub = subscription(evt);
		// Before the rule is marked, the service job runs from the ordinary queue.
		long before = ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"I-1\"}")).getId();
		assertEquals("ordinary", queueOfServiceJob(before));

		management().executeCommand(new ManualCalculateRuleCmd(sub, "isolateSlowqueue", new LocaleString("test")));
		long after = ((EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"I-2\"}")).getId();

		assertEquals("slow", queueOfServiceJob(after));
		// Both raised events ran the plug-in, one from each queue.
		assertEquals(2, RecordingPlugin.count(evt));
	}
}
