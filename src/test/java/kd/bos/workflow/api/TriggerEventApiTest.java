/*
 * Registers a custom event and a subscription whose service runs ExecutePluginJobHandler with
 * RecordingPlugin. It then raises the event through TriggerEventApiService as a freshly made user
 * and counts the plug-in's runs for that event. The login goes back to the default user in a
 * finally block, so a failed call does not leave later tests running as that user.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;

/** The open API raises an event, and its subscription's plug-in runs. */
class TriggerEventApiTest {

	@Test
	void anEventRaisedThroughTheApiRunsItsSubscription() {
		// The engine must be started before the event data is saved.
		EngineTestSupport.start();
		String evt = EvtTestData.event("custom", null);
		// Links the event to a service running ExecutePluginJobHandler with RecordingPlugin as its
		// configured plug-in; the last argument is passed as "1".
		EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
		EngineTestSupport.login(String.valueOf(ApiTestData.user(true)));
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("eventNumber", evt);
			// The event carries one data field, billno A-1.
			params.put("data", Collections.singletonMap("billno", "A-1"));
			ApiResult result = new TriggerEventApiService().doCustomService(params);
			assertTrue(result.getSuccess(), result.getMessage());
		} finally {
			EngineTestSupport.login(EngineTestSupport.USER_ID);
		}
		// Exactly one recorded run for this event means the single raise ran its subscription
		// once.
		assertEquals(1, RecordingPlugin.count(evt));
	}
}
