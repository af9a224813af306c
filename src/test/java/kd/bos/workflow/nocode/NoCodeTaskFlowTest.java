/*
 * Runs no-code audit flows end to end on a test bill table created once per JVM, and checks where
 * tasks, history, participants and bill locks end up. Flows are built with auditFlow, persons and
 * creatorOf. They are deployed and started through deployAndStart inside noCode, which puts the
 * no-code storage key on the thread for the length of one call. decide completes a task under the
 * same key and then waits for the bill's jobs. Only after that wait are the lock flag and history
 * rows asserted. Helpers such as node, edge, auditFlow, persons and noCode are also used by
 * NoCodeFlowTest.
 */
package kd.bos.workflow.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.api.INoCodeWorkflowService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.impl.ServiceFactory;

/** No-code flows deployed and started behind the licence check, their tasks handled. */
public class NoCodeTaskFlowTest {

	/**
	 * The form number, entity id and the t_ table suffix all come from this name.
	 */
	static final String BILL = "nctest_bill";
	/**
	 * Guarded by the synchronized setUp, so the bill table, entity row and form are set up once
	 * per JVM, even with several test classes calling in.
	 */
	private static boolean made;

	static synchronized void setUp() {
		ProcessTestSupport.start();
		if (!made) {
			// flockstatus defaults to '0', the unlocked value that lockStatus reads back once
			// every flow on the bill has ended.
			DB.execute(DBRoute.of("sys"), "CREATE TABLE IF NOT EXISTS t_" + BILL + " (fid BIGINT NOT NULL PRIMARY KEY,"
					+ " fbillno VARCHAR(50) DEFAULT '', fcreator BIGINT DEFAULT 0, forg BIGINT DEFAULT 0, flockstatus CHAR(1) DEFAULT '0')");
			DB.execute(DBRoute.base, "MERGE INTO t_bos_entityobject (fid, fnumber, fdentityid) KEY (fid) VALUES (?, ?, ?)",
					new Object[] { BILL, BILL, BILL });
			ProcessTestSupport.billForm(BILL);
			made = true;
		}
	}

	/**
	 * Calls setUp first so the table exists. The returned id string is the business key that
	 * flows, jobs and history rows are filed under.
	 */
	static String newBill(long creator) {
		setUp();
		long id = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + BILL + " (fid, fbillno, fcreator, forg) VALUES (?, ?, ?, ?)",
				new Object[] { id, "NC" + id, creator, 1L });
		return String.valueOf(id);
	}

	/**
	 * Returns the bill's lock flag, or null when no bill has that id. The bill string must parse
	 * as a long.
	 */
	static String lockStatus(String bill) {
		return DB.query(DBRoute.of("sys"), "SELECT flockstatus FROM t_" + BILL + " WHERE fid = ?",
				new Object[] { Long.valueOf(bill) }, rs -> rs.next() ? rs.getString(1) : null);
	}

	/** start → audit (participant as given) → end, on the no-code test bill. */
	static JSONObject auditFlow(String key, JSONObject participant) {
		JSONObject json = new JSONObject();
		json.put("id", "node_1");
		json.put("key", key);
		json.put("name", "nocode " + key);
		json.put("orgUnitId", 1L);
		JSONObject start = NoCodeFlowTest.node("start", "StartSignalEvent");
		start.put("fireType", "newSubmit");
		start.put("formId", BILL);
		JSONObject audit = NoCodeFlowTest.node("audit", "NoCodeAuditTask");
		audit.put("participant", participant);
		JSONArray nodes = new JSONArray();
		nodes.add(start);
		nodes.add(audit);
		nodes.add(NoCodeFlowTest.node("end", "EndNoneEvent"));
		JSONArray edges = new JSONArray();
		edges.add(NoCodeFlowTest.edge("e1", "start", "audit"));
		edges.add(NoCodeFlowTest.edge("e2", "audit", "end"));
		json.put("nodes", nodes);
		json.put("edges", edges);
		return json;
	}

	static Long deployAndStart(JSONObject noCodeJson, String bill, long starter) {
		// Deploy returns the definition, whose key starts the instance. The _initiator_ variable
		// holds the starter's id as a string.
		String key = ProcessTestSupport.deploy(NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCodeJson)).getKey();
		Map<String, Object> vars = new HashMap<>();
		vars.put("_initiator_", String.valueOf(starter));
		return ProcessTestSupport.startProcess(key, bill, vars);
	}

	/** Runs the call with the no-code storage key on the thread, as NoCodeProcessStarter starts a no-code flow. */
	static <T> T noCode(Supplier<T> call) {
		ThreadTruck.put("separateStorageKey", "nocode");
		try {
			return call.get();
		} finally {
			ThreadTruck.remove("separateStorageKey");
		}
	}

	/**
	 * Ids go into the "person" array as strings. For example, persons(7, 9) gives
	 * {"person":["7","9"]}.
	 */
	static JSONObject persons(long... userIds) {
		JSONArray persons = new JSONArray();
		for (long id : userIds) {
			persons.add(String.valueOf(id));
		}
		JSONObject participant = new JSONObject();
		participant.put("person", persons);
		return participant;
	}

	/**
	 * The decision number goes in both auditNumber and auditMessage. Waiting for the bill's jobs
	 * afterwards lets the asynchronous end of the flow and the unlock finish before callers
	 * assert.
	 */
	static void decide(TaskEntity task, long userId, String decision, String bill) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("auditNumber", decision);
		vars.put("auditMessage", decision);
		noCode(() -> {
			ProcessTestSupport.start().getTaskService().complete(task.getId(), userId, vars);
			return null;
		});
		ProcessTestSupport.waitForJobs(bill);
	}

	/**
	 * Counts rows of the table filed under the bill. The table name is joined into the SQL, so
	 * only the fixed names used here are passed.
	 */
	static int rows(String table, String bill) {
		return DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM " + table + " WHERE fbusinesskey = ?", new Object[] { bill },
				rs -> rs.next() ? rs.getInt(1) : -1);
	}

	static INoCodeWorkflowService service() {
		return ServiceFactory.getService(INoCodeWorkflowService.class);
	}

	/** The approver finds the task in the no-code to-do list, approves it, and the finished flow is in the no-code records. */
	@Test
	void approvedTaskEndsFlowIntoNoCodeRecords() {
		long approver = ProcessTestSupport.newUser("ncapprover");
		long starter = ProcessTestSupport.newUser("ncstarter");
		String bill = newBill(starter);
		String key = "nc_" + ID.genLongId();
		Long pi = noCode(() -> deployAndStart(auditFlow(key, persons(approver)), bill, starter));

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertEquals(ModelType.NoCodeFlow.name(), task.getProcessType());
		// Before the decision the approver has one no-code to-do task, on both the paged list and
		// the count.
		assertEquals(1, service().getNoCodeFlowToHandleTasksByUserId(0, 10, String.valueOf(approver)).size());
		assertEquals(1, service().getNoCodeFlowTaskCounts(String.valueOf(approver)).get("todoCount").intValue());

		decide(task, approver, "Consent", bill);

		assertTrue(ProcessTestSupport.tasks(pi).isEmpty());
		assertEquals(0, service().getNoCodeFlowToHandleTasksByUserId(0, 10, String.valueOf(approver)).size());
		assertEquals(1L, service().getNoCodeFlowProcessInstanceCountByProcessCode(key));
		// After approval there is one no-code historic task for the bill and no row in the regular
		// historic instance table. The finished flow is kept only in the no-code tables.
		assertEquals(1, rows("t_wf_nocode_hitaskinst", bill));
		assertEquals(0, rows("t_wf_hiprocinst", bill));
		Set<String> logged = new HashSet<>();
		// Each log record is turned into activityid:resultnumber, so the approval on node audit
		// shows as audit:Consent.
		service().getNoCodeFlowApprovalRecordsFromDetailLog(bill, BILL).forEach(r -> logged.add(r.getString("activityid") + ":" + r.getString("resultnumber")));
		assertTrue(logged.contains("audit:Consent"), logged.toString());
		// the handled list joins the no-code tables only under a no-code licence (AbstractCollector.getSeparateStorageKeys)
		assertTrue(service().getNoCodeFlowHandledTasksByUserId(0, 10, String.valueOf(approver), new HashMap<>()).isEmpty());
		// A non-null end time on the no-code historic instance shows that the flow reached its
		// end.
		assertNotNull(DB.query(DBRoute.workflow, "SELECT fendtime FROM t_wf_nocode_hiprocinst WHERE fbusinesskey = ?",
				new Object[] { bill }, rs -> rs.next() ? rs.getTimestamp(1) : null));
	}

	/** The audit node's participant names an app role and the bill's own creator: NoCodeParticipantParser resolves both. */
	@Test
	void participantParserResolvesAppRoleAndBillCreator() {
		long roleUser = ProcessTestSupport.newUser("ncrole");
		long creator = ProcessTestSupport.newUser("nccreator");
		String role = "ncrole" + ID.genLongId();
		DB.execute(DBRoute.base, "INSERT INTO t_perm_userrole (fid, fuserid, froleid) VALUES (?, ?, ?)",
				new Object[] { ID.genLongId(), roleUser, role });
		// ${execution.businessKey} is the bill the flow runs for, so the relation gives that
		// bill's creator. The app role adds the user linked to it in t_perm_userrole.
		JSONObject participant = creatorOf("${execution.businessKey}");
		participant.put("appRole", JSON.parseArray("[\"" + role + "\"]"));
		String bill = newBill(creator);

		long starter = ProcessTestSupport.newUser("ncstarter");
		Long pi = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), participant), bill, starter));

		assertEquals(new HashSet<>(Arrays.asList(roleUser, creator)), participants(pi));
	}

	/** A relation naming another bill is resolved on that bill's data, not on the bill the flow runs for. */
	@Test
	void participantRelationOnAnotherBillReadsThatBill() {
		long otherCreator = ProcessTestSupport.newUser("ncother");
		String other = newBill(otherCreator);
		long starter = ProcessTestSupport.newUser("ncstarter");
		String bill = newBill(starter);

		// The billId here is the literal id of the other bill. Only that bill's creator may be a
		// participant, not the starter who created the running bill.
		Long pi = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), creatorOf(other)), bill, starter));

		assertEquals(new HashSet<>(Arrays.asList(otherCreator)), participants(pi));
	}

	/** A relation whose bill id comes out empty on this bill gives no one, and the app role still gives its users. */
	@Test
	void participantRelationWithoutABillIdLeavesTheAppRole() {
		long roleUser = ProcessTestSupport.newUser("ncrole");
		String role = "ncrole" + ID.genLongId();
		DB.execute(DBRoute.base, "INSERT INTO t_perm_userrole (fid, fuserid, froleid) VALUES (?, ?, ?)",
				new Object[] { ID.genLongId(), roleUser, role });
		// ${model.nosuch} names no field, so the relation has no bill id and adds no one. Only the
		// role user is left.
		JSONObject participant = creatorOf("${model.nosuch}");
		participant.put("appRole", JSON.parseArray("[\"" + role + "\"]"));
		long starter = ProcessTestSupport.newUser("ncstarter");
		String bill = newBill(starter);

		Long pi = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), participant), bill, starter));

		assertEquals(new HashSet<>(Arrays.asList(roleUser)), participants(pi));
	}

	/** A no-code participant: the creator of the bill the billId names ("oneself" relation on the field creator). */
	static JSONObject creatorOf(String billId) {
		JSONObject self = new JSONObject();
		self.put("billId", billId);
		self.put("fields", JSON.parseArray("[\"creator\"]"));
		JSONObject oneself = new JSONObject();
		oneself.put(BILL, new JSONArray(Arrays.asList((Object) self)));
		JSONObject personRelation = new JSONObject();
		personRelation.put("oneself", oneself);
		JSONObject participant = new JSONObject();
		participant.put("personRelation", personRelation);
		return participant;
	}

	/** The users the open task of the instance is given to. */
	static Set<Long> participants(Long pi) {
		// Takes the instance's first open task and collects only rows of type 'participant' for
		// it. Duplicate user ids collapse in the set.
		Long taskId = ProcessTestSupport.firstTask(pi).getId();
		return DB.query(DBRoute.workflow, "SELECT fuserid FROM t_wf_participant WHERE ftaskid = ? AND ftype = 'participant'",
				new Object[] { taskId }, rs -> {
					Set<Long> ids = new HashSet<>();
					while (rs.next()) {
						ids.add(rs.getLong(1));
					}
					return ids;
				});
	}

	/** The no-code audit offers Consent and Terminate: Terminate ends the flow, and the plug-in unlocks the bill. */
	@Test
	void terminateDecisionEndsFlowAndUnlocksBill() {
		long approver = ProcessTestSupport.newUser("ncapprover");
		// The approver also creates the bill and starts the flow, so one user covers every role.
		String bill = newBill(approver);
		Long pi = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), persons(approver)), bill, approver));
		// Starting the flow sets the bill's lock flag to "1".
		assertEquals("1", lockStatus(bill));

		decide(ProcessTestSupport.firstTask(pi), approver, "Terminate", bill);

		assertTrue(ProcessTestSupport.tasks(pi).isEmpty());
		assertEquals("0", lockStatus(bill));
		assertEquals(0, service().getProcessInstanceCountByEntityNumberOrBusinessKey(BILL, bill).intValue());
	}

	/** NoCodeProcessPlugin locks the bill on start and unlocks it only when the last flow on it ends. */
	@Test
	void processPluginKeepsBillLockedWhileAnotherFlowRuns() {
		long approver = ProcessTestSupport.newUser("ncapprover");
		String bill = newBill(approver);
		// Two different flows run on the same bill, each with its own key.
		Long first = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), persons(approver)), bill, approver));
		Long second = noCode(() -> deployAndStart(auditFlow("nc_" + ID.genLongId(), persons(approver)), bill, approver));
		assertEquals("1", lockStatus(bill));

		decide(ProcessTestSupport.firstTask(first), approver, "Consent", bill);
		// After the first flow ends, the second still runs, so the bill must stay locked.
		assertEquals("1", lockStatus(bill));

		decide(ProcessTestSupport.firstTask(second), approver, "Consent", bill);
		assertEquals("0", lockStatus(bill));
	}

	/** A form submit under the no-code key: the key goes with the address job, whose licence check is the no-code one. */
	@Test
	void submitUnderNoCodeKeyStopsAtNoCodeLicence() {
		long starter = ProcessTestSupport.newUser("ncstarter");
		String bill = newBill(starter);
		JSONObject flow = auditFlow("nc_" + ID.genLongId(), persons(starter));
		// The start is switched to editSubmit so that the trigger call below matches it.
		flow.getJSONArray("nodes").getJSONObject(0).put("fireType", "editSubmit");
		ProcessTestSupport.deploy(NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(flow));

		// The trigger runs under the no-code key. The asynchronous start job then runs the no-code
		// licence check.
		noCode(() -> {
			service().tryTriggerProcessByTriggerMode(BILL, bill, "editSubmit");
			return null;
		});
		ProcessTestSupport.waitForJobs(bill);

		// The job record's exception message must contain the expected text, and no instance may
		// start for the bill.
		String error = DB.query(DBRoute.workflow, "SELECT fexceptionmsg FROM t_wf_jobrecord WHERE fbusinesskey = ?",
				new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(error);
		assertTrue(error.contains("无代码"), error);
		assertEquals(0L, service().getProcessInstanceCountByEntityNumberOrBusinessKey(BILL, bill).longValue());
	}
}
