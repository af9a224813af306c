/*
 * Tests each service handler by running it through a subscription. Most tests use run(), which
 * makes a fresh event with one subscription, raises it with a JSON payload and returns the single
 * service job's row. Outgoing calls are read back from StandInRecorder.CALLS, where each entry has
 * the kind of call at index 0 and its arguments at index 1. A test remembers the list size first
 * and searches only later entries through recorded(). The HTTP test answers the posts itself with
 * a local JDK HttpServer on a free port.
 */
package kd.bos.bec.engine.servicehanler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingExtService;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.framework.StandInRecorder;
import kd.bos.workflow.EngineTestSupport;

/** Each service of a subscription, run from a raised JSON event through the queue. */
class EventServiceHandlersTest {

	/** Raises a fresh event subscribed once to the service; gives the service job's row. */
	private static Map<String, Object> run(String implementation, String config, String json) {
		// Adds billno as a passed-on field on the fresh event before subscribing it once to the
		// given service and config.
		String evt = EvtTestData.event("custom", null);
		EvtTestData.transferField(evt, "billno");
		EvtTestData.subscription(evt, EvtTestData.service(implementation), config, "1");
		EvtJobEntity dispatch = (EvtJobEntity) EngineTestSupport.start().triggerEventSubscribe(evt, json);
		// The service job may be in either the history or the live table, so both are merged. The
		// assertion fails if the dispatch produced more or fewer than one job.
		List<Map<String, Object>> jobs = EvtTestData.rows("t_evt_hijobrecord", "fsrcjobid", dispatch.getId());
		jobs.addAll(EvtTestData.rows("t_evt_jobrecord", "fsrcjobid", dispatch.getId()));
		assertEquals(1, jobs.size());
		return jobs.get(0);
	}

	/** The first call recorded from the index on that the filter picks, read under the list's lock (other threads record into it). */
	private static Object[] recorded(int from, java.util.function.Predicate<Object[]> filter) {
		synchronized (StandInRecorder.CALLS) {
			// from must not exceed the list size. If no entry matches, get() throws
			// NoSuchElementException, which fails the test.
			return StandInRecorder.CALLS.subList(from, StandInRecorder.CALLS.size()).stream().filter(filter).findFirst().get();
		}
	}

	@Test
	void customServiceGetsTheEventAndTheSubscriptionConfig() {
		// Index of the first call this test will add to the service's own recording list.
		int before = RecordingExtService.CALLS.size();
		Map<String, Object> job = run(RecordingExtService.class.getName(), "{\"k\":\"v\"}", "{\"billno\":\"C-3\"}");

		assertEquals("execute-ext-event", job.get("fhandlertype"));
		// Element 0 of the recorded call is the event, and element 1 is the subscription config,
		// passed on unchanged.
		Object[] call = RecordingExtService.CALLS.get(before);
		assertTrue(((KDBizEvent) call[0]).getSource().contains("C-3"));
		assertEquals("{\"k\":\"v\"}", call[1]);
	}

	@Test
	void microServiceOfABusinessCloudIsCalledRemotely() {
		// Unique cloud and app numbers are inserted into the business cloud and app tables, so the
		// handler can find the app's cloud.
		String cloud = "C" + kd.bos.id.ID.genLongId(), app = "a" + kd.bos.id.ID.genLongId();
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_bos_devportal_bizcloud (fid, fnumber) VALUES (?, ?)", new Object[] { cloud, cloud });
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_bos_devportal_bizapp (fid, fnumber, fbizcloud) VALUES (?, ?, ?)", new Object[] { app, app, cloud });
		int before = StandInRecorder.CALLS.size();
		String config = "{\"cloud\":\"" + cloud + "\",\"appid\":\"" + app + "\",\"servicename\":\"ApService\",\"methodname\":\"close\","
				+ "\"params\":[{\"name\":\"no\",\"val\":\"x1\",\"type\":\"string\"}]}";
		Map<String, Object> job = run(EventMicroServiceJobHandler.class.getName(), config, "{\"billno\":\"M-1\"}");

		assertEquals(EventMicroServiceJobHandler.TYPE, job.get("fhandlertype"));
		Object[] call = recorded(before, c -> "bizservice".equals(c[0]) && "ApService".equals(((Object[]) c[1])[2]));
		// The first four arguments are the cloud number in lower case, the app, the service and
		// the method; for example, cloud "C123" is sent as "c123".
		assertEquals(Arrays.asList(cloud.toLowerCase(), app, "ApService", "close"), Arrays.asList((Object[]) call[1]).subList(0, 4));
	}

	@Test
	void httpApiIsPostedAndItsStateChecked() throws Exception {
		// A copy-on-write list, because the server thread adds bodies while the test thread reads
		// them.
		List<String> bodies = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", ex -> {
			String body = new String(org.apache.commons.io.IOUtils.toByteArray(ex.getRequestBody()), "UTF-8");
			bodies.add(body);
			// Answers status "no" when the body contains "bad" and "ok" otherwise. With statepath
			// "status" and successcode "ok", only the "bad" request counts as a failure.
			byte[] answer = (body.contains("bad") ? "{\"status\":\"no\"}" : "{\"status\":\"ok\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
			String config = "{\"requesttype\":\"POST\",\"url\":\"" + url + "\",\"authtype\":\"noAuth\",\"statepath\":\"status\","
					+ "\"successcode\":\"ok\",\"body\":[{\"bodykey\":\"no\",\"bodyvalue\":\"%s\"}]}";
			// The format placeholder fills bodyvalue with "x1", so the posted body is {"no":"x1"}.
			Map<String, Object> job = run(TriggerHttpApiJobHandler.class.getName(), String.format(config, "x1"), "{\"billno\":\"H-1\"}");

			assertEquals(TriggerHttpApiJobHandler.TYPE, job.get("fhandlertype"));
			assertEquals("{\"no\":\"x1\"}", bodies.get(0));
			// Neither the service job nor its dispatch has a dead letter, so the "ok" answer
			// counted as success.
			assertEquals(0, EvtTestData.rows("t_evt_deadletterjob", "fid", job.get("fid")).size()
					+ EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", job.get("fsrcjobid")).size());

			// an answer of another state is a failure of the job
			Map<String, Object> failed = run(TriggerHttpApiJobHandler.class.getName(), String.format(config, "bad"), "{\"billno\":\"H-2\"}");
			// The failed job, read through its dispatch id, became a dead letter.
			assertEquals(1, EvtTestData.rows("t_evt_deadletterjob", "fsrcjobid", failed.get("fsrcjobid")).size());
		} finally {
			// The server is stopped with no delay, even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	void operationIsExecutedOnTheBillsOfTheEntityEvent() {
		long user = kd.bos.id.ID.genLongId();
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[] { user, "u" + user });
		String evt = EvtTestData.event("entity", "bos_user");
		String operation = "op" + user;
		String number = "bos_user." + operation;
		// Only the event is renamed here; the subscription below is created with the new number
		// directly.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "UPDATE t_evt_event SET fnumber = ? WHERE fnumber = ?", new Object[] { number, evt });
		EvtTestData.subscription(number, EvtTestData.service(ExecuteOperationJobHandler.class.getName()),
				"{\"optype\":\"normal\",\"evententity\":\"bos_user\",\"entityrange\":\"currententity\",\"operation\":\"audit\"}", "1");
		kd.bos.dataentity.entity.DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_user");
		bill.set("id", user);
		int before = StandInRecorder.CALLS.size();

		// Raises the entity event for the bill with id user through the operation trigger.
		EngineTestSupport.start().triggerEventSubscribeJobs(new kd.bos.dataentity.entity.DynamicObject[] { bill }, operation, new java.util.HashMap<>());

		Object[] call = recorded(before, c -> "operation".equals(c[0]));
		Object[] args = (Object[]) call[1];
		// The operation call's arguments are the operation name, the entity number and an array of
		// bill ids.
		assertEquals("audit", args[0]);
		assertEquals("bos_user", args[1]);
		// Compared as lists, so the boxed Long id must equal the single id in the array.
		assertEquals(Arrays.asList(user), Arrays.asList((Object[]) args[2]));
	}

	@Test
	void rpaTaskIsAddedRemotely() {
		int before = StandInRecorder.CALLS.size();
		Map<String, Object> job = run(EventExecuteRPAJobHandler.class.getName(), "{\"procCode\":\"P7\",\"robotId\":\"R7\",\"parms\":[]}", "{\"billno\":\"R-1\"}");

		assertEquals("event-execute-rpa", job.get("fhandlertype"));
		Object[] call = recorded(before, c -> "bizservice".equals(c[0]) && "RpaService".equals(((Object[]) c[1])[2]));
		Object[] args = (Object[]) call[1];
		assertEquals("addTask", args[3]);
		assertEquals(Arrays.asList("P7", "R7"), Arrays.asList((Object[]) args[4]).subList(0, 2));
	}

	/** The event starts the business flow that has an event start item, at the node its start item names, with the event's payload. */
	@Test
	void startProcessServiceStartsTheSubscribedBizFlowAtItsFirstTask() {
		kd.bos.workflow.ProcessTestSupport.start();
		String bill = kd.bos.workflow.ProcessTestSupport.newBill(java.math.BigDecimal.TEN);
		String evt = EvtTestData.event("custom", null);
		// An empty config; which flow starts is decided by the deployed flow's start subscription
		// below.
		EvtTestData.subscription(evt, EvtTestData.service(EventStartProcessJobHandler.class.getName()), "{}", "1");
		Long procDefId = kd.bos.workflow.ProcessTestSupport.deployWithStartSubscription(kd.bos.workflow.ProcessTestSupport.newKey(), evt).getId();

		// The payload gives the entity, the bill as business key, and an extra vendor value that
		// should become a process variable.
		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"entityNumber\":\"" + kd.bos.workflow.ProcessTestSupport.BILL
				+ "\",\"businessKey\":\"" + bill + "\",\"vendor\":\"V-7\"}");
		// The start runs through jobs, so the test waits for the bill's jobs before looking for
		// tasks.
		kd.bos.workflow.ProcessTestSupport.waitForJobs(bill);

		kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity task = kd.bos.workflow.ProcessTestSupport.firstTaskOfBill(bill);
		// The flow starts at the node its start item names, "audit1", and belongs to the deployed
		// definition.
		assertEquals("audit1", task.getTaskDefinitionKey());
		assertEquals(procDefId, task.getProcessDefinitionId());
		assertEquals("V-7", EngineTestSupport.start().getRuntimeService().getVariableInstances(task.getProcessInstanceId()).get("vendor").getValue());
	}

	@Test
	void customOperationRunsOnTheBillsTheJsonEventNames() {
		long user = kd.bos.id.ID.genLongId();
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[] { user, "u" + user });
		// Looks up the form metadata id of bos_user and inserts a row for it if none exists. The
		// config names the target entity by this id, and the operation call is expected to name
		// "bos_user".
		String metaId = kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fid FROM t_meta_formdesign WHERE fnumber = 'bos_user'", new Object[0],
				rs -> rs.next() ? rs.getString(1) : null);
		if (metaId == null) {
			metaId = "meta_bos_user";
			kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "INSERT INTO t_meta_formdesign (fid, fnumber) VALUES (?, 'bos_user')", new Object[] { metaId });
		}
		int before = StandInRecorder.CALLS.size();

		run(ExecuteOperationJobHandler.class.getName(),
				"{\"optype\":\"custom\",\"targetentity\":\"" + metaId + "\",\"operation\":\"disable\"}",
				"{\"billno\":\"O-1\",\"businesskey\":\"" + user + "\"}");

		Object[] args = (Object[]) recorded(before, c -> "operation".equals(c[0]))[1];
		assertEquals("disable", args[0]);
		assertEquals("bos_user", args[1]);
		// Ids are compared as strings, since the recorded ids may not be Long values.
		assertEquals(Arrays.asList(String.valueOf(user)), Arrays.asList((Object[]) args[2]).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void rpaStatusIsWrittenIntoTheRelatedComment() {
		kd.bos.workflow.ProcessTestSupport.start();
		String bill = kd.bos.workflow.ProcessTestSupport.newBill(java.math.BigDecimal.ONE);
		Long pi = kd.bos.workflow.ProcessTestSupport.startProcess(kd.bos.workflow.ProcessTestSupport.deploy("1").getKey(), bill, new java.util.HashMap<>());
		long comment = kd.bos.id.ID.genLongId();
		String rpaTask = "rpa" + comment;
		// A history comment on the process instance, linked through an "rpa" relation row to the
		// RPA task id that the event will name.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "INSERT INTO t_wf_hicomment (fid, fmessage, fprocinstid) VALUES (?, 'started', ?)", new Object[] { comment, pi });
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "INSERT INTO t_wf_trdprocrelation (fid, fcommentid, frelationvalue, ftype, fprocinstid, fbusinesskey, fentitynumber) VALUES (?, ?, ?, 'rpa', ?, ?, ?)",
				new Object[] { kd.bos.id.ID.genLongId(), comment, rpaTask, pi, bill, kd.bos.workflow.ProcessTestSupport.BILL });

		// The payload names the RPA task and its new status.
		run(UpdateRPAStatusJobHandler.class.getName(), "{}", "{\"billno\":\"U-1\",\"rpa_taskid\":\"" + rpaTask + "\",\"rpa_status\":\"paused\"}");

		// The related comment's message now holds the status sent in the event.
		assertEquals("paused", String.valueOf(EvtTestData.rows("t_wf_hicomment", "fid", comment).get(0).get("fmessage")));
	}

	/** A settlement record's event closes the business flow of its payable once the flow's close condition holds. */
	@Test
	void closeBizFlowAbandonsTheBizFlowOfTheSettledBillWhoseCloseConditionHolds() {
		kd.bos.workflow.ProcessTestSupport.start();
		String bill = kd.bos.workflow.ProcessTestSupport.newBill(java.math.BigDecimal.TEN); // stands for the payable (ap_finapbill)
		// The model is a BizFlow whose close condition is an amount greater than 100.
		com.alibaba.fastjson.JSONObject model = kd.bos.workflow.ProcessTestSupport.model(kd.bos.workflow.ProcessTestSupport.newKey(), "1");
		model.getJSONObject("properties").put("processType", "BizFlow");
		model.getJSONObject("properties").put("closecondition", com.alibaba.fastjson.JSON.parseObject("{\"_Type_\":\"wf_conditionalrule\",\"expression\":\"${model.amount > 100}\"}"));
		Long pi = kd.bos.workflow.ProcessTestSupport.startProcess(kd.bos.workflow.ProcessTestSupport.deploy(model).getKey(), bill, new java.util.HashMap<>());
		// The flow is running before the event.
		assertTrue(EngineTestSupport.start().getRuntimeService().getProcessInstance(pi) != null);
		// An amount of 200 makes the close condition hold, since 200 > 100.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "UPDATE t_wftest_bill SET famount = 200 WHERE fid = ?", new Object[] { Long.valueOf(bill) });
		// An enabled BizFlow process config for ap_finapbill.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "INSERT INTO t_wf_processconfig (fid, fentitynumber, fenable, fprocesstype) VALUES (?, 'ap_finapbill', '1', 'BizFlow')",
				new Object[] { kd.bos.id.ID.genLongId() });
		long settle = kd.bos.id.ID.genLongId();
		// A settlement record whose main bill is the test bill, of entity ap_finapbill.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_ap_settlerecord (fid, fmainbillid, fbillentity) VALUES (?, ?, 'ap_finapbill')", new Object[] { settle, Long.valueOf(bill) });

		// The event names the settlement record, not the bill; the handler has to reach the bill
		// through the record.
		run(TryCloseBizFlowEventHandler.class.getName(), "{}", "{\"entityNumber\":\"ap_settlerecord\",\"businessKey\":\"" + settle + "\"}");
		kd.bos.workflow.ProcessTestSupport.waitForJobs(bill);

		// The flow instance is gone from the runtime and its history row ends at a terminate end
		// event.
		assertTrue(EngineTestSupport.start().getRuntimeService().getProcessInstance(pi) == null);
		Map<String, Object> ended = EvtTestData.rows("t_wf_hiprocinst", "fid", pi).get(0);
		assertTrue(String.valueOf(ended.get("fendactivityid")).contains("EndTerminateEvent"), String.valueOf(ended));
	}
}
