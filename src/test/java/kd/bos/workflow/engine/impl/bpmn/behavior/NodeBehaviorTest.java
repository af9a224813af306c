/*
 * Deploys small process models built as JSON shapes, starts each on a fresh test bill and checks
 * where the process stops. The helper through places a given node between a start event and a user
 * task named audit. If audit is the first task, the node passed control on by itself; autoNode
 * builds one such node. The judge test builds its own graph with two conditioned flows. The wait
 * and call-activity tests reach no user task, so they check database rows instead.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.exception.WFErrorCode;

/** The nodes whose behaviours carry a process on without a person: auto, notify, judge, wait, call activity. */
class NodeBehaviorTest {

	/** start → node → audit (user 1) → end, with the node shape given. */
	private static JSONObject through(String key, JSONObject node) {
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		shapes.add(node);
		shapes.add(ProcessTestSupport.userTask("audit", "audit", "1"));
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		// Flows refer to shapes by resourceId, so the node's id is read from the shape it was
		// given rather than assumed.
		String id = node.getString("resourceId");
		// The last argument is the flow's condition; these flows pass null, where the judge test
		// passes an expression.
		ProcessTestSupport.flow(root, "f1", "start", id, null);
		ProcessTestSupport.flow(root, "f2", id, "audit", null);
		ProcessTestSupport.flow(root, "f3", "audit", "end", null);
		return root;
	}

	/** An auto node that runs the operation on the test bill. */
	private static JSONObject autoNode(String operation) {
		JSONObject info = new JSONObject();
		// The operation is stored in the extItf entry, which also names the bill entity, and the
		// entity is set again on the shape's own properties.
		info.put("extItf", ExternalInterfaceUtil.buildExtItfOperationValue(operation, null, null, null));
		info.put("entityNumber", ProcessTestSupport.BILL);
		JSONObject auto = ProcessTestSupport.shape("auto", "AutoTask", "auto");
		// extItf holds a list of JSON strings, not objects, so info is serialised with
		// toJSONString before it is wrapped.
		auto.getJSONObject("properties").put("extItf", Arrays.asList(info.toJSONString()));
		auto.getJSONObject("properties").put("entityNumber", ProcessTestSupport.BILL);
		return auto;
	}

	@Test
	void anAutoNodeRunsItsOperationOnTheBillAndPassesOn() {
		// A generated operation name keeps this test's call apart from other calls left in the
		// shared recorded-call list.
		String operation = "wfop" + ID.genLongId();
		String key = ProcessTestSupport.newKey();
		ProcessTestSupport.deploy(through(key, autoNode(operation)));
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		assertEquals("audit", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		boolean recorded = false;
		// Iteration holds the list's own monitor, so any writer synchronising on it cannot change
		// it mid-loop.
		synchronized (StandInRecorder.CALLS) {
			for (Object[] call : StandInRecorder.CALLS) {
				// call[0] is the call's name and call[1] its argument array: p[0] the operation,
				// p[1] the entity, and p[2] an array whose deep string form must contain the bill
				// id.
				Object[] p = (Object[]) call[1];
				if ("operation".equals(call[0]) && operation.equals(p[0])) {
					assertEquals(ProcessTestSupport.BILL, p[1]);
					assertTrue(Arrays.deepToString((Object[]) p[2]).contains(bill));
					recorded = true;
				}
			}
		}
		// Without this flag the test would pass even if the operation was never called.
		assertTrue(recorded);
	}

	@Test
	void aNotifyNodePassesOnByItself() {
		String key = ProcessTestSupport.newKey();
		ProcessTestSupport.deploy(through(key, ProcessTestSupport.shape("notify", "NotifyTask", "notify")));
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		assertEquals("audit", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
	}

	@Test
	void aJudgeNodeTakesTheBranchTheBillPicks() {
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		shapes.add(ProcessTestSupport.shape("judge", "JudgeTask", "judge"));
		shapes.add(ProcessTestSupport.userTask("high", "high", "1"));
		shapes.add(ProcessTestSupport.userTask("low", "low", "1"));
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f1", "start", "judge", null);
		// The conditions split model.amount at 100 with no overlap: 500 meets only the first and
		// 50 only the second, while exactly 100 would go to low.
		ProcessTestSupport.flow(root, "f2", "judge", "high", "${model.amount > 100}");
		ProcessTestSupport.flow(root, "f3", "judge", "low", "${model.amount <= 100}");
		ProcessTestSupport.flow(root, "f4", "high", "end", null);
		ProcessTestSupport.flow(root, "f5", "low", "end", null);
		ProcessTestSupport.deploy(root);
		// Both instances use one deployment; only the bill amount differs.
		Long high = ProcessTestSupport.startProcess(key, ProcessTestSupport.newBill(new BigDecimal("500")), new HashMap<>());
		Long low = ProcessTestSupport.startProcess(key, ProcessTestSupport.newBill(new BigDecimal("50")), new HashMap<>());
		assertEquals("high", ProcessTestSupport.firstTask(high).getTaskDefinitionKey());
		assertEquals("low", ProcessTestSupport.firstTask(low).getTaskDefinitionKey());
	}

	@Test
	void aWaitNodeWaits() {
		String key = ProcessTestSupport.newKey();
		ProcessTestSupport.deploy(through(key, ProcessTestSupport.shape("wait", "WaitTask", "wait")));
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		// No task means the process stopped before audit. Exactly one execution row for this bill
		// at activity wait shows where it is parked; the query yields 0 when none exists.
		assertNull(ProcessTestSupport.firstTask(pi));
		assertEquals(1, (int) DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_execution WHERE fbusinesskey = ? AND factid = ?",
				new Object[] { bill, "wait" }, rs -> rs.next() ? rs.getInt(1) : 0));
	}

	/** The call activity hands the sub-process start to an addressing job, which sits behind the licence check the stand-in host refuses. */
	@Test
	void aCallActivityStartsItsSubProcessBehindTheLicenceCheck() {
		// deploy("1") makes a separate process, and the call activity names its key through
		// callProcessNumber.
		String sub = ProcessTestSupport.deploy("1").getKey();
		JSONObject call = ProcessTestSupport.shape("call", "CallActivity", "call");
		call.getJSONObject("properties").put("callProcessNumber", sub);
		call.getJSONObject("properties").put("calledWay", "bindByProdefId");
		String key = ProcessTestSupport.newKey();
		ProcessTestSupport.deploy(through(key, call));
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		// No task appears because the sub-process start is left to a job rather than run inline.
		assertNull(ProcessTestSupport.firstTask(pi));
		// The job is matched by bill, element id call and the addressing handler type, and must be
		// errored. Its fhandlercfg must carry the sub-process key; the query gives null when no
		// such job exists.
		String[] job = DB.query(DBRoute.workflow, "SELECT fexceptionmsg, fhandlercfg FROM t_wf_jobrecord WHERE fbusinesskey = ?"
				+ " AND fstate = 'errored' AND felementid = ? AND fhandlertype = ?", new Object[] { bill, "call", AddressProcessJobHandler.TYPE },
				rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null);
		assertNotNull(job);
		assertTrue(job[0].contains(WFErrorCode.licenseVerifyException().getMessage()), job[0]);
		assertTrue(job[1].contains(sub), job[1]);
	}
}
