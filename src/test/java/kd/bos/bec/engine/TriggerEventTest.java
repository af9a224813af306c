/*
 * Tests that raising an event runs its subscriptions from three entry points: the JSON trigger,
 * the bill-operation trigger and the open API service. Each test builds a fresh event and
 * subscribes RecordingPlugin through the plug-in execution service. It then raises the event and
 * counts what RecordingPlugin recorded under that event number, sometimes also reading the job
 * tables. Entity events are renamed to "<entity>.<operation>" in both the event and subscription
 * tables so that the operation trigger finds them. The open API test logs in as a fresh user and
 * restores the default user in a finally block.
 */
package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.api.TriggerEventApiService;
import kd.bos.workflow.service.WorkflowService;

class TriggerEventTest {

	/**
	 * Creates one event and one plug-in execution service, then one subscription per status, all
	 * on that same service, and returns the event number. Statuses "1", "1", "0" give two plug-in
	 * runs in the first test, so only the "1" subscriptions produce jobs.
	 */
	private static String eventWithPlugins(String type, String entity, String... statuses) {
		String evt = EvtTestData.event(type, entity);
		long svc = EvtTestData.service(ExecutePluginJobHandler.class.getName());
		for (String status : statuses) {
			EvtTestData.subscription(evt, svc, EvtTestData.pluginConfig(RecordingPlugin.class), status);
		}
		return evt;
	}

	@Test
	void jsonEventRunsOneJobPerEnabledSubscription() {
		WorkflowService wf = EngineTestSupport.start();
		String evt = eventWithPlugins("custom", null, "1", "1", "0");
		// Registers billno as a passed-on field; the assertion on the event source below depends
		// on it.
		EvtTestData.transferField(evt, "billno");

		// The returned job is the dispatch job; the per-subscription jobs point back to it through
		// fsrcjobid.
		EvtJobEntity dispatch = (EvtJobEntity) wf.triggerEventSubscribe(evt, "{\"billno\":\"A-1\"}");

		assertEquals(2, RecordingPlugin.count(evt));
		// A service job sits in the live table or the history table depending on how far it has
		// got, so both are read and merged before counting.
		List<Map<String, Object>> jobs = EvtTestData.rows("t_evt_jobrecord", "fsrcjobid", dispatch.getId());
		jobs.addAll(EvtTestData.rows("t_evt_hijobrecord", "fsrcjobid", dispatch.getId()));
		assertEquals(2, jobs.size());
		assertEquals(ExecutePluginJobHandler.TYPE, jobs.get(0).get("fhandlertype"));
		// RecordingPlugin.EVENTS is shared by every test, so the recorded event is picked by this
		// test's event number.
		KDBizEvent event = RecordingPlugin.EVENTS.stream().filter(e -> evt.equals(e.getEventNumber())).findFirst().get();
		assertTrue(event.getSource().contains("A-1"), event.getSource());
	}

	@Test
	void billOperationRaisesTheEntityEventWithTheBillKeys() {
		WorkflowService wf = EngineTestSupport.start();
		String evt = eventWithPlugins("entity", "bos_user", "1");
		// Takes the text after the last underscore of the generated event number as the operation
		// name; for example, "a_b_c" gives "c".
		String operation = evt.substring(evt.lastIndexOf('_') + 1);
		// the entity event of bos_user's operation is number "bos_user.<operation>"
		String number = "bos_user." + operation;
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "UPDATE t_evt_event SET fnumber = ? WHERE fnumber = ?", new Object[] { number, evt });
		// The subscription is renamed as well, so it still points at the renamed event.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "UPDATE t_evt_subscription SET feventnumber = ? WHERE feventnumber = ?", new Object[] { number, evt });
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_user");
		// This id comes back as the business key, turned into the string "4711".
		bill.set("id", 4711L);

		wf.triggerEventSubscribeJobs(new DynamicObject[] { bill }, operation, new HashMap<>());

		assertEquals(1, RecordingPlugin.count(number));
		EntityEvent event = (EntityEvent) RecordingPlugin.EVENTS.stream().filter(e -> number.equals(e.getEventNumber())).findFirst().get();
		assertEquals("bos_user", event.getEntityNumber());
		assertEquals("4711", event.getBusinesskeys().get(0));
	}

	/** A field passed on through a reference the bill leaves empty (no creator) is left out, and the event still runs. */
	@Test
	void entityEventOfABillWithAnEmptyReferenceRunsItsSubscriptions() {
		WorkflowService wf = EngineTestSupport.start();
		String bill = kd.bos.workflow.ProcessTestSupport.newBill(java.math.BigDecimal.ONE);
		// A creator of 0 leaves the bill's creator reference empty, so "creator.name" below cannot
		// be read through it.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("sys"), "UPDATE t_" + kd.bos.workflow.ProcessTestSupport.BILL + " SET fcreator = 0 WHERE fid = ?",
				new Object[] { Long.valueOf(bill) });
		String evt = eventWithPlugins("entity", kd.bos.workflow.ProcessTestSupport.BILL, "1");
		String operation = evt.substring(evt.lastIndexOf('_') + 1);
		String number = kd.bos.workflow.ProcessTestSupport.BILL + "." + operation;
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "UPDATE t_evt_event SET fnumber = ? WHERE fnumber = ?", new Object[] { number, evt });
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.workflow, "UPDATE t_evt_subscription SET feventnumber = ? WHERE feventnumber = ?", new Object[] { number, evt });
		// The passed-on field goes through the empty creator reference; the test expects it to be
		// skipped, not to stop the event.
		EvtTestData.transferField(number, "creator.name");

		wf.triggerEventSubscribeJobs(new DynamicObject[] { kd.bos.workflow.ProcessTestSupport.loadBill(bill) }, operation, new HashMap<>());

		assertEquals(1, RecordingPlugin.count(number));
		EntityEvent event = (EntityEvent) RecordingPlugin.EVENTS.stream().filter(e -> number.equals(e.getEventNumber())).findFirst().get();
		// The business key is the bill's id in string form, the same string newBill returned.
		assertEquals(bill, event.getBusinesskeys().get(0));
	}

	@Test
	void openApiRaisesTheEvent() {
		EngineTestSupport.start();
		String evt = eventWithPlugins("custom", null, "1");
		Map<String, Object> params = new HashMap<>();
		params.put("eventNumber", evt);
		Map<String, Object> data = new HashMap<>();
		data.put("billno", "B-2");
		params.put("data", data);

		// A fresh user id has no permissions yet, so the first call must fail.
		long user = kd.bos.id.ID.genLongId();
		EngineTestSupport.login(String.valueOf(user));
		try {
			assertFalse(new TriggerEventApiService().doCustomService(params).getSuccess());
			// Grants the user a permission row on evt_job; after it the same call is expected to
			// succeed.
			kd.bos.db.DB.execute(kd.bos.db.DBRoute.base, "INSERT INTO t_perm_userperm (fid, fuserid, fentitynum, fpermitemid, forgid) VALUES (?, ?, 'evt_job', '2UUANFAEM+C1', 0)",
					new Object[] { kd.bos.id.ID.genLongId(), user });

			ApiResult result = new TriggerEventApiService().doCustomService(params);

			// The result's message is shown if the call did not succeed.
			assertTrue(result.getSuccess(), result.getMessage());
			assertEquals(1, RecordingPlugin.count(evt));
		} finally {
			// Restores the default test user so that later tests do not run as the user created
			// here.
			EngineTestSupport.login(EngineTestSupport.USER_ID);
		}
	}
}
