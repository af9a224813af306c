/*
 * Tests the job queue consumer for a job whose source is another database route. A dispatch job is
 * built and stored with source "dbRoute_base" but not sent. The test then publishes its own
 * message carrying the job id and that source on the job queue, and expects the plug-in to have
 * run once.
 */
package kd.bos.bec.engine.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.bec.engine.RecordingPlugin;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.cmd.job.GetEventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;

/** The queue's message of an event job kept in another database is run through the distributed strategy. */
class EvtJobConsumerTest {

	@Test
	void jobOfAnotherRouteIsFetchedByTheDistributedStrategyAndRun() {
		String evt = EvtTestData.event("custom", null);
		EvtTestData.transferField(evt, "billno");
		EvtTestData.subscription(evt, EvtTestData.service(ExecutePluginJobHandler.class.getName()),
				EvtTestData.pluginConfig(RecordingPlugin.class), "1");
		// The command stores the job without publishing it, so only the test's own message can
		// start it.
		EvtJobEntity job = EngineTestSupport.start().getManagementService().executeCommand((Command<EvtJobEntity>) ctx -> {
			EvtJobEntity j = new GetEventTriggerCmd(evt, "{\"billno\":\"Q-1\"}").execute(ctx);
			// The source is set before the insert, so the stored row carries it.
			j.setSource("dbRoute_base");
			ctx.getEvtJobEntityManager().insert(j);
			return j;
		});
		Map<String, Object> message = new HashMap<>();
		// The message carries the stored job's id and the same source as the job row.
		message.put("id", job.getId());
		message.put("source", "dbRoute_base");

		MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", "kd.bos.bec.engine.job_queue");
		publisher.publish(message);
		// The publisher is closed once the single message is out.
		publisher.close();

		assertEquals(1, RecordingPlugin.count(evt));
	}
}
