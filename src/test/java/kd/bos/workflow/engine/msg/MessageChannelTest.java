/*
 * Sends messages through the mail channel and checks the recorded calls in StandInRecorder.CALLS,
 * plus two config lookups of MessageServiceUtil. emailChannel registers the mail channel with its
 * SMTP settings and is reused by the other message tests of this package. mail and address are the
 * shared readers: mail finds a recorded EmailInfo by title, and address reads a user's email from
 * bos_user.
 */
package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.message.api.EmailInfo;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.msg.handler.EmailServiceHandler;
import kd.bos.workflow.engine.msg.handler.SMSServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Messages through the channels that reach a remote system: the host's senders record what they are handed. */
class MessageChannelTest {

	/**
	 * Registers the email channel with EmailServiceHandler, an SMTP host on port 25, and a
	 * mobileappconfig with auth set to false.
	 */
	static void emailChannel() {
		MessageTestSupport.channel("email", EmailServiceHandler.class, c -> {
			c.set("smtphost", "smtp.example.test");
			c.set("smtpport", "25");
			c.set("mobileappconfig", "{\"auth\":\"false\"}");
		});
	}

	@Test
	void mailIsHandedToTheHostsMailSenderWithTheReceiversAddress() throws Exception {
		MessageTestSupport.cfg();
		emailChannel();
		// The first argument, the phone, is left empty; the unique address keeps this test's mail
		// apart from that of other tests.
		Long user = MessageTestSupport.user("", "u" + ID.genLongId() + "@example.test");
		String title = "mail " + ID.genLongId();
		String address = address(user);

		// Sending is asynchronous, so the test polls with JobTestSupport.await until the mail is
		// recorded.
		MessageTestSupport.send(MessageTestSupport.context(), MessageTestSupport.message(title, "email", user));

		assertTrue(JobTestSupport.await(() -> mail(title).isPresent()));
		assertEquals(java.util.Collections.singletonList(address), mail(title).get().getReceiver());
	}

	@Test
	void disabledReceiversAreDroppedBeforeTheMailIsHandedOver() throws Exception {
		MessageTestSupport.cfg();
		emailChannel();
		Long enabled = MessageTestSupport.user("", "e" + ID.genLongId() + "@example.test");
		Long disabled = MessageTestSupport.user("", "d" + ID.genLongId() + "@example.test");
		// Disables the second user straight in t_sec_user after creating it.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("sys"), "UPDATE t_sec_user SET fenable = '0' WHERE fid = ?", new Object[] { disabled });
		String title = "mail " + ID.genLongId();

		MessageTestSupport.send(MessageTestSupport.context(), MessageTestSupport.message(title, "email", enabled, disabled));

		assertTrue(JobTestSupport.await(() -> mail(title).isPresent()));
		// Only the enabled user's address remains among the receivers.
		assertEquals(java.util.Collections.singletonList(address(enabled)), mail(title).get().getReceiver());
	}

	@Test
	void taskEndedOnThePcKeepsOnlyTheMailAndTextChannelsOfTheTaskType() {
		MessageTestSupport.cfg();
		Long typeId = ID.genLongId();
		// The 'task' type lists four channels.
		kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber, fchannels) VALUES (?, 'task', 'yunzhijia,email,dingding,sms')",
				new Object[] { typeId });
		try {
			// For "pc" only email and sms are kept, each followed by a comma including the last;
			// "mobile" returns the type's list unchanged.
			assertEquals("email,sms,", MessageServiceUtil.getChangeNotifyType("pc"));
			assertEquals("yunzhijia,email,dingding,sms", MessageServiceUtil.getChangeNotifyType("mobile"));
		} finally {
			kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { typeId });
		}
	}

	@Test
	void aMessageLinkOutsideEveryMappedDomainIsKeptAsItIs() {
		MessageTestSupport.cfg();
		String channel = "mapped" + ID.genLongId();
		// The channel config maps one domain to another in msgDomain, written as JSON inside a
		// JSON string, hence the doubled escapes.
		MessageTestSupport.channel(channel, SMSServiceHandler.class,
				c -> c.set("config", "{\"msgDomain\":\"{\\\"http://other.example.test/\\\":\\\"http://mapped.example.test/\\\"}\"}"));
		String url = "http://host.example.test/form?id=1";

		// The link's host is not a key of that mapping, so getReplacedUrl returns it unchanged.
		assertEquals(url, MessageServiceUtil.getReplacedUrl(url, channel));
	}

	static String address(Long user) {
		return kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_user", "email",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", user) }).getString("email");
	}

	static Optional<EmailInfo> mail(String title) {
		// Streams the list while holding its monitor, so code that adds under the same lock cannot
		// change it mid-stream.
		synchronized (StandInRecorder.CALLS) {
			// Each recorded call is an array: element 0 is the channel name and element 1 the
			// argument array, whose first item is the EmailInfo.
			return StandInRecorder.CALLS.stream().filter(c -> "email".equals(c[0]))
					.map(c -> (EmailInfo) ((Object[]) c[1])[0]).filter(m -> title.equals(m.getTitle())).findFirst();
		}
	}
}
