/*
 * Tests the send-message service with notifytype "mcenter". Each test inserts a user, subscribes a
 * fresh event with a config naming that user as a person receiver, and raises the event with the
 * user id as business key. It then finds the user's row in t_wf_msgreceiver and the message it
 * points to in t_wf_message. The second test gives the title as per-language JSON and checks that
 * the plain content is still sent.
 */
package kd.bos.bec.engine.servicehanler;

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

/** The send-message service of a subscription puts the message into the message centre. */
class EventSendMsgJobHandlerTest {

	@Test
	void messageReachesTheReceiverInTheMessageCentre() {
		long user = ID.genLongId();
		// A user number built from the id keeps each run's user unique.
		DB.execute(DBRoute.base, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[] { user, "u" + user });
		String evt = EvtTestData.event("custom", null);
		// The title carries the user id, so this run's message can be recognized.
		String title = "T" + user;
		// receivervalue is a JSON array held inside a string, hence the doubly escaped quotes.
		String config = "{\"title\":\"" + title + "\",\"content\":\"hello\",\"notifytype\":\"mcenter\","
				+ "\"receivervalue\":\"[{\\\"type\\\":\\\"person\\\",\\\"value\\\":\\\"" + user + "\\\"}]\"}";
		EvtTestData.subscription(evt, EvtTestData.service(EventSendMsgJobHandler.class.getName()), config, "1");

		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"businesskey\":\"" + user + "\"}");

		// Exactly one receiver row exists for the new user.
		List<Map<String, Object>> received = EvtTestData.rows("t_wf_msgreceiver", "freceiverid", user);
		assertEquals(1, received.size());
		// Checked with contains, since the stored title may hold more than the configured text.
		assertTrue(String.valueOf(EvtTestData.rows("t_wf_message", "fid", received.get(0).get("fmessageid")).get(0).get("ftitle")).contains(title));
	}

	/** A title given per language with a plain content: the message carries that content. */
	@Test
	void plainContentBesideATitlePerLanguageIsSent() {
		long user = ID.genLongId();
		DB.execute(DBRoute.base, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[] { user, "u" + user });
		String evt = EvtTestData.event("custom", null);
		String content = "C" + user;
		// The title is a JSON object of per-language texts, while the content stays a plain
		// string.
		String config = "{\"title\":\"{\\\"zh_CN\\\":\\\"T\\\",\\\"en_US\\\":\\\"T\\\"}\",\"content\":\"" + content
				+ "\",\"notifytype\":\"mcenter\","
				+ "\"receivervalue\":\"[{\\\"type\\\":\\\"person\\\",\\\"value\\\":\\\"" + user + "\\\"}]\"}";
		EvtTestData.subscription(evt, EvtTestData.service(EventSendMsgJobHandler.class.getName()), config, "1");

		EngineTestSupport.start().triggerEventSubscribe(evt, "{\"businesskey\":\"" + user + "\"}");

		List<Map<String, Object>> received = EvtTestData.rows("t_wf_msgreceiver", "freceiverid", user);
		assertEquals(1, received.size());
		Map<String, Object> message = EvtTestData.rows("t_wf_message", "fid", received.get(0).get("fmessageid")).get(0);
		// The whole message row is printed if the content is missing.
		assertTrue(String.valueOf(message.get("fcontent")).contains(content), String.valueOf(message));
	}
}
