/*
 * Tests relieving a suspended subscription from start to end. The subscription is suspended with
 * ManualCalculateRuleCmd and an event is raised, which runs nothing. The one-argument
 * ManualCalculateRuleCmd then relieves the mark by its record id, and EvtDevopsTaskCmd runs twice
 * for the subscription. The parked job should have run, the mark should have moved to the history
 * table, and a new event should run at once.
 */
package kd.bos.bec.engine.devops.rule.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.cmd.job.EvtDevopsTaskCmd;
import kd.bos.bec.engine.devops.rule.calculate.cmd.ManualCalculateRuleCmd;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.ManagementService;

/** Relieving a suspended subscription: its parked jobs go back to run and the subscription runs again. */
class RelieveSuspendSubTest {

	@Test
	void relievedSubscriptionRunsItsParkedJobsAndNewOnes() {
		ManagementService management = EngineTestSupport.start().getManagementService();
		String evt = EvtTestData.event("custom", null);
		EvtTestData.transferField(evt, "billno");
		long sub = EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
		// Suspends the subscription before any event is raised.
		management.executeCommand(new ManualCalculateRuleCmd(sub, "suspendSub", new LocaleString("test")));
		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"R-1\"}");
		// The first event is parked, so the plug-in has not run.
		assertEquals(0, RecordingPlugin.count(evt));

		// The mark's row id is what the relieve command takes.
		Long abnormal = (Long) EvtTestData.rows("t_evt_abnormalsubs", "fsubscriptionid", sub).get(0).get("fid");
		management.executeCommand(new ManualCalculateRuleCmd(abnormal));
		// the relieve task moves the parked jobs back, then finds none left and completes the relieve
		management.executeCommand(new EvtDevopsTaskCmd(Collections.singletonMap("subscriptionId", sub)));
		management.executeCommand(new EvtDevopsTaskCmd(Collections.singletonMap("subscriptionId", sub)));

		assertEquals(1, RecordingPlugin.count(evt));
		// The mark is gone from the live table and one copy is in t_evt_hiabnormalsubs.
		assertEquals(0, EvtTestData.rows("t_evt_abnormalsubs", "fsubscriptionid", sub).size());
		assertEquals(1, EvtTestData.rows("t_evt_hiabnormalsubs", "fsubscriptionid", sub).size());
		// A new event after the relieve runs directly, bringing the count to 2.
		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"billno\":\"R-2\"}");
		assertEquals(2, RecordingPlugin.count(evt));
	}
}
