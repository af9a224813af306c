/*
 * Deploys start → bill task → end with a BOTP relation on the first flow, starts it on a bill, and
 * checks the outcome. The outcomes covered are an automatic push recorded in StandInRecorder.CALLS
 * that leaves a target row in the bill tracker, a manual push that leaves a task, a push to an
 * entity without a table that errors the job, and an existing target that is carried on without
 * any push. The deployWithRule overloads fill in defaults on the way to the four-argument form:
 * the source and target entities default to ProcessTestSupport.BILL, and the mode defaults to
 * "auto". pushed finds a recorded push by its rule id, and targetOf reads the tracker row for a
 * source bill.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BotpRelationServiceImpl;

/** A bill task reached over a flow with an automatic BOTP relation: the bill is pushed by the rule, or its target already pushed is carried on. */
class BotpBillCalculatorTest {

	/** start → (flow with an automatic BOTP relation by the rule) → bill task → end; returns the key. */
	private static String deployWithRule(String rule) {
		return deployWithRule(rule, ProcessTestSupport.BILL);
	}

	private static String deployWithRule(String rule, String target) {
		return deployWithRule("auto", rule, target);
	}

	private static String deployWithRule(String mode, String rule, String target) {
		return deployWithRule(ProcessTestSupport.BILL, mode, rule, target);
	}

	/**
	 * entraBill sets the process's source entity, and the bill task is a user task whose stencil
	 * is switched to BillTask, with the target as its entity.
	 */
	private static String deployWithRule(String source, String mode, String rule, String target) {
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		root.getJSONObject("properties").put("entraBill", source);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		JSONObject billTask = ProcessTestSupport.userTask("bill", "bill", "1");
		billTask.getJSONObject("stencil").put("id", "BillTask");
		billTask.getJSONObject("properties").put("entityNumber", target);
		shapes.add(billTask);
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		// The relation on f1 names the target-bill type, the conversion mode, the rule and the
		// save operation to run after the push.
		JSONObject relation = new JSONObject();
		relation.put("relationType", "botpTargetBills");
		relation.put("conversionMode", mode);
		relation.put("conversionMethod", rule);
		relation.put("afteroperation", "save");
		ProcessTestSupport.flow(root, "f1", "start", "bill", null).getJSONObject("properties").put("billRelationshipModel", relation);
		ProcessTestSupport.flow(root, "f2", "bill", "end", null);
		ProcessTestSupport.deploy(root);
		return key;
	}

	/**
	 * Returns the first recorded "botp.push" whose PushArgs rule ids contain the rule, or null if
	 * there is none; rule ids are generated per test, so a push from another test does not match.
	 */
	private static PushArgs pushed(String rule) {
		// Holds the lock on the shared call list so that no record is added during the scan.
		synchronized (StandInRecorder.CALLS) {
			for (Object[] call : StandInRecorder.CALLS) {
				Object[] p = (Object[]) call[1];
				if ("botp.push".equals(call[0]) && ((PushArgs) p[0]).getRuleIds().contains(rule)) {
					return (PushArgs) p[0];
				}
			}
		}
		return null;
	}

	/**
	 * Gives the target of the first tracker row for the source bill, or null; the bill key must be
	 * numeric.
	 */
	private static Long targetOf(String bill) {
		return DB.query(DBRoute.base, "SELECT ftbillid FROM t_botp_billtracker WHERE fsbillid = ?",
				new Object[] { Long.valueOf(bill) }, rs -> rs.next() ? rs.getLong(1) : null);
	}

	@Test
	void aBillTaskConvertsTheBillIntoItsTargetBill() {
		String rule = "rule" + ID.genLongId();
		String key = deployWithRule(rule);
		String bill = ProcessTestSupport.newBill(new BigDecimal("7.5"));
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		PushArgs push = pushed(rule);
		assertNotNull(push);
		// The selected row's primary key is the bill key as a Long, for example "5" becomes 5L.
		assertEquals(Long.valueOf(bill), push.getSelectedRows().get(0).getPrimaryKeyValue());
		Long target = targetOf(bill);
		assertNotNull(target);
		DynamicObject made = ProcessTestSupport.loadBill(String.valueOf(target));
		// compareTo ignores scale, so 7.5 and 7.50 count as equal, whereas equals would not.
		assertEquals(0, new BigDecimal("7.5").compareTo(made.getBigDecimal("amount")));
		assertEquals("B" + bill, made.getString("billno"));
		// The process goes on under the target's key, so that key's jobs are waited for before the
		// end time is checked.
		ProcessTestSupport.waitForJobs(String.valueOf(target));
		assertNotNull(ProcessTestSupport.start().getHistoryService().getHistoricProcessInstance(pi).getEndTime());
	}

	/** A bill task reached by hand pushing waits in a task for the person (its bill setting comes from the user task converter). */
	@Test
	void aBillWithATextKeyIsPushedIntoItsTargetBill() {
		String source = "wftest_txt" + ID.genLongId();
		// A table named t_ plus the entity, with a text fid primary key, for a source bill whose
		// key is not numeric.
		DB.execute(DBRoute.of("sys"), "CREATE TABLE t_" + source + " (fid VARCHAR(36) NOT NULL PRIMARY KEY, fbillno VARCHAR(50) DEFAULT '')");
		ProcessTestSupport.billForm(source);
		String rule = "rule" + ID.genLongId();
		String key = deployWithRule(source, "auto", rule, ProcessTestSupport.BILL);
		// The "T" prefix makes the key non-numeric.
		String bill = "T" + ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + source + " (fid, fbillno) VALUES (?, ?)", new Object[] { bill, "S" + bill });
		ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		PushArgs push = pushed(rule);
		assertNotNull(push);
		// The text key reaches the push unchanged, so it is compared as a string.
		assertEquals(bill, push.getSelectedRows().get(0).getPrimaryKeyValue());
	}

	@Test
	void aManualPushBillTaskMakesATask() {
		// In manual mode no rule is given and nothing is pushed; the process waits in the bill
		// task.
		String key = deployWithRule("manualpush", null, ProcessTestSupport.BILL);
		Long pi = ProcessTestSupport.startProcess(key, ProcessTestSupport.newBill(BigDecimal.ONE), new HashMap<>());

		assertEquals("bill", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
	}

	@Test
	void theTargetPushedByABillTaskNamesItsBillAsDirectSource() {
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		ProcessTestSupport.startProcess(deployWithRule("rule" + ID.genLongId()), bill, new HashMap<>());

		// Asks for the direct sources of the pushed target; the only expected entry is the bill
		// entity mapped to the original bill.
		Map<String, Set<String>> sources = new BotpRelationServiceImpl().getDirectSrcBillByTargetBill(ProcessTestSupport.BILL,
				Collections.singletonList(String.valueOf(targetOf(bill))), null);

		assertEquals(Collections.singletonMap(ProcessTestSupport.BILL, Collections.singleton(bill)), sources);
	}

	@Test
	void aPushToAnEntityWithoutTableFailsTheConversion() {
		String rule = "rule" + ID.genLongId();
		// wftest_nobill has no table, so the push is recorded but the conversion fails.
		String key = deployWithRule(rule, "wftest_nobill");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		assertNotNull(pushed(rule));
		// No task exists because the job that runs the conversion ended in an error.
		assertNull(ProcessTestSupport.firstTask(pi));
		// Reads the message of the errored job record kept under the bill's key.
		String error = DB.query(DBRoute.workflow, "SELECT fexceptionmsg FROM t_wf_jobrecord WHERE fbusinesskey = ? AND fstate = 'errored'",
				new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(error);
		assertTrue(error.contains("no conversion rule"), error);
	}

	@Test
	void aTargetAlreadyPushedIsMountedWithoutANewPush() {
		String rule = "rule" + ID.genLongId();
		String key = deployWithRule(rule);
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		String target = ProcessTestSupport.newBill(BigDecimal.ONE);
		// Reuses the table definition of the bill entity if there is one, and otherwise registers
		// one, so the tracker row below can point to it.
		Long table = DB.query(DBRoute.base, "SELECT ftableid FROM t_botp_tabledefine WHERE fentitynumber = ? AND fentitykey = ?",
				new Object[] { ProcessTestSupport.BILL, ProcessTestSupport.BILL }, rs -> rs.next() ? rs.getLong(1) : null);
		if (table == null) {
			table = ID.genLongId();
			DB.execute(DBRoute.base, "INSERT INTO t_botp_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)",
					new Object[] { table, ProcessTestSupport.BILL, ProcessTestSupport.BILL });
		}
		// The link from the bill to its target exists before the process starts, so the bill task
		// finds the target already pushed.
		DB.execute(DBRoute.base, "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) VALUES (?, ?, ?, ?, ?)",
				new Object[] { ID.genLongId(), table, Long.valueOf(bill), table, Long.valueOf(target) });
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		ProcessTestSupport.waitForJobs(target);
		assertNull(pushed(rule));
		assertNotNull(ProcessTestSupport.start().getHistoryService().getHistoricProcessInstance(pi).getEndTime());
		// Exactly one end activity is recorded under the target's key, which shows that the
		// process went on under the target.
		assertEquals(1, (int) DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_hiactinst WHERE fbusinesskey = ? AND factid = ?",
				new Object[] { target, "end" }, rs -> rs.next() ? rs.getInt(1) : 0));
	}
}
