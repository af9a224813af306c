/*
 * Tests AfterIndicatorCalculateRuleCmd for one day. A day's counts are written per subscription
 * into t_wf_evtinstancecollect, and rules are inserted into t_evt_rule with trigger time
 * afterIndicatorCalculate. The command then runs for that day. Marks are read from
 * t_evt_abnormalsubs, and alarm messages from the recorded bizservice calls. The rules are
 * disabled in finally blocks so they stop applying once the test ends.
 */
package kd.bos.bec.engine.devops.rule.calculate.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;

/** The rules run after the day's indicators are counted: a failure rate or time-out rate that reaches a rule marks the subscription. */
class AfterIndicatorCalculateRuleCmdTest {

	/**
	 * Makes a subscription on a service named "x" with an empty config, stores one collect row for
	 * the day with the given errored and completed totals and overtime config, and returns the
	 * subscription id.
	 */
	private static long collected(String day, long errored, long completed, String overtime) {
		String evt = EvtTestData.event("custom", null);
		long sub = EvtTestData.subscription(evt, EvtTestData.service("x"), "{}", "1");
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_evtinstancecollect (fid, fnumber, fsubscriptionid, ferroredtotal, fcompletedtotal, fovertimeconfig) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { ID.genLongId(), day, sub, errored, completed, overtime });
		return sub;
	}

	/**
	 * Inserts an enabled rule with error level "1" for the given scene, deal option, priority and
	 * JSON parameters, and returns its id.
	 */
	private static long rule(String scene, String dealOption, int priority, String param) {
		long rule = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_rule (fid, fnumber, fscene, fdealoption, ferrorlevel, fstatus, fpriority, ftriggertime, fparam) "
				+ "VALUES (?, ?, ?, ?, '1', '1', ?, 'afterIndicatorCalculate', ?)", new Object[] { rule, "rule" + rule, scene, dealOption, priority, param });
		return rule;
	}

	/**
	 * Returns the deal option of the subscription's mark, or null when it has none.
	 */
	private static Object dealOption(long sub) {
		List<Map<String, Object>> marked = EvtTestData.rows("t_evt_abnormalsubs", "fsubscriptionid", sub);
		return marked.isEmpty() ? null : marked.get(0).get("fdealoption");
	}

	@Test
	void failureRateAndTimeOutsOverTheRulesGetTheirActions() {
		// Builds a day string from "2", a number from 100 to 899, and "0101"; for example, an id
		// remainder of 23 gives "21230101". Each run gets its own day, so the command sees this
		// run's collect rows.
		String day = "2" + (100 + (int) (ID.genLongId() % 800)) + "0101";
		// high fails 6 of 10 runs, a rate of 0.6 against the rule's 0.5 with 10 runs over the base
		// count of 5; low fails 1 of 10, a rate of 0.1.
		long high = collected(day, 6, 4, null);
		long low = collected(day, 1, 9, null);
		// slow has no failures, so only the overtime rule can mark it.
		long slow = collected(day, 0, 10, "{\"30\":1,\"60\":6}");
		long failure = rule("failureRate", "noRetry", 100001, "{\"failureRate\":0.5,\"baseCount\":5}");
		long timeout = rule("overtime", "isolateSlowqueue", 100000, "{\"overtimeDuration\":45,\"overtimeRate\":0.5,\"baseCount\":5}");
		try {
			EngineTestSupport.start().getManagementService().executeCommand(new AfterIndicatorCalculateRuleCmd(day));
		} finally {
			// Disables the rules even if the command throws.
			DB.execute(DBRoute.workflow, "UPDATE t_evt_rule SET fstatus = '0' WHERE fid IN (?, ?)", new Object[] { failure, timeout });
		}

		assertEquals("noRetry", dealOption(high));
		// The mark records the id of the rule that set it in fregularid.
		assertEquals(failure, ((Number) EvtTestData.rows("t_evt_abnormalsubs", "fsubscriptionid", high).get(0).get("fregularid")).longValue());
		assertEquals("isolateSlowqueue", dealOption(slow));
		// A failure rate of 0.1 is below the rule, so low has no mark.
		assertEquals(null, dealOption(low));
	}

	/** A subscription the rules mark is told of in an alarm message naming it. */
	@Test
	void markedSubscriptionIsNotified() {
		String day = "2" + (100 + (int) (ID.genLongId() % 800)) + "0101";
		long high = collected(day, 6, 4, null);
		long failure = rule("failureRate", "noRetry", 100001, "{\"failureRate\":0.5,\"baseCount\":5}");
		// Remembers where the recorded calls end, so only calls made by this command are searched.
		int before = kd.bos.framework.StandInRecorder.CALLS.size();
		try {
			EngineTestSupport.start().getManagementService().executeCommand(new AfterIndicatorCalculateRuleCmd(day));
		} finally {
			DB.execute(DBRoute.workflow, "UPDATE t_evt_rule SET fstatus = '0' WHERE fid = ?", new Object[] { failure });
		}

		boolean notified;
		// Read under the list's lock. Among bizservice calls, the method name is at index 3 and
		// the method arguments at index 4. The fourth of those arguments is the localized text,
		// which must contain "sub_" followed by the subscription id.
		synchronized (kd.bos.framework.StandInRecorder.CALLS) {
			notified = kd.bos.framework.StandInRecorder.CALLS.subList(before, kd.bos.framework.StandInRecorder.CALLS.size()).stream()
					.filter(c -> "bizservice".equals(c[0])).map(c -> (Object[]) c[1])
					.filter(c -> "sendAlarmMessage".equals(c[3]))
					.anyMatch(c -> ((kd.bos.dataentity.entity.ILocaleString) ((Object[]) c[4])[3]).getLocaleValue().contains("sub_" + high));
		}
		assertTrue(notified);
	}
}
