/*
 * Checks that a message sent on the mcenter channel is stored as a wf_msg_message row with
 * wf_msg_receiver rows, once through the async send and once with SendMessageCmd run with async
 * off. messages and receivers query those tables by the unique title. receivers reads the first
 * message's id, so it throws if no message row exists yet.
 */
package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.msg.cmd.SendMessageCmd;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class MessageSendTest {

	@Test
	void messageSentThroughTheMessageCenterChannelIsStoredForItsReceivers() throws Exception {
		String title = "title " + ID.genLongId();
		MessageInfo msg = MessageTestSupport.message(title, "mcenter", 1L);

		MessageTestSupport.send(MessageTestSupport.context(), msg);

		// Polls until both the message row and its receiver rows exist.
		assertTrue(JobTestSupport.await(() -> !messages(title).isEmpty() && !receivers(title).isEmpty()));
		assertEquals("mcenter", messages(title).get(0).getString("channels"));
		DynamicObjectCollection receivers = receivers(title);
		assertEquals(1, receivers.size());
		assertEquals(1L, receivers.get(0).getLong("receiverid"));
	}

	@Test
	void messageSentWithoutAsyncIsStoredAtOnce() {
		String title = "title " + ID.genLongId();
		MessageInfo msg = MessageTestSupport.message(title, "mcenter", 1L);

		// The false third argument turns async off, so the rows exist as soon as execute returns.
		MessageTestSupport.cfg().getCommandExecutor().execute(new SendMessageCmd(MessageTestSupport.context(), msg, false));

		assertEquals(1, messages(title).size());
		assertEquals(1L, receivers(title).get(0).getLong("receiverid"));
	}

	static DynamicObjectCollection receivers(String title) {
		return QueryServiceHelper.query("wf_msg_receiver", "receiverid",
				new QFilter[] { new QFilter("messageid", "=", messages(title).get(0).getLong("id")) });
	}

	static DynamicObjectCollection messages(String title) {
		return QueryServiceHelper.query("wf_msg_message", "id,channels,content", new QFilter[] { new QFilter("title", "=", title) });
	}
}
