package kd.bos.workflow.message.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.msg.MessageTestSupport;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A notice stored by the message centre counts for its receiver, and still does after the count is corrected from the data;
 * a notice without type sent together with a typed one counts nowhere and leaves the typed one's count right.
 */
class MessageCountTest {

	@Test
	void aStoredNoticeCountsOnceForItsReceiver() throws InterruptedException {
		EngineTestSupport.start();
		// A new user id starts with no counts, so the first count read is this message's.
		Long userId = ID.genLongId();
		long typeId = ID.genLongId();
		// The notice type must exist on the sys route for the typed messages to be counted under
		// it.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber) VALUES (?, 'notice')", new Object[] { typeId });
		MessageInfo msg = MessageTestSupport.message("notice " + userId, "mcenter", userId);
		msg.setType("notice");
		MessageQuantitySummaryServcie counts = (MessageQuantitySummaryServcie) ServiceFactory.getService("MessageQuantitySummaryServcie");

		ServiceFactory.getService(IMessageCenterService.class).sendMessage(msg);

		// Counting is asynchronous: polls at most 50 times 100 ms, about 5 s, until a count shows.
		int count = 0;
		for (int i = 0; i < 50 && count == 0; i++) {
			Thread.sleep(100);
			count = sum(counts.getMsgQuantitySummary(userId, "msg"));
		}
		assertEquals(1, count);
		// The user also has a finished application, so the correction rewrites the counts.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiprocinst (fid, fstartuserid, fendtime, fentitynumber) VALUES (?, ?, CURRENT_TIMESTAMP, 'bill')",
				new Object[] { ID.genLongId(), userId });
		// The correction recomputes the counts from stored data; the notice must still count once.
		counts.correctQuantitySummaryFromBizData(userId);
		assertEquals(1, sum(counts.getMsgQuantitySummary(userId, "msg")));

		// The untyped notice goes first, so once the typed one is counted, the untyped one has been dealt with too.
		MessageInfo typed = MessageTestSupport.message("typed " + userId, "mcenter", userId);
		typed.setType("notice");
		// Both messages go in one batch, the untyped one first.
		MessageCenterServiceHelper.batchSendMessages(Arrays.asList(MessageTestSupport.message("untyped " + userId, "mcenter", userId), typed));

		Map<String, Integer> stored = stored(userId);
		// 2 is the first notice plus the typed one; an untyped one counted under "notice" would
		// make it 3.
		for (int i = 0; i < 50 && !Integer.valueOf(2).equals(stored.get("notice")); i++) {
			Thread.sleep(100);
			stored = stored(userId);
		}
		Map<String, Integer> cached = new HashMap<>();
		counts.getMsgQuantitySummary(userId, "msg").forEach(info -> cached.put(info.getBillType(), info.getQuantitysum()));
		// Both the table and the service must hold exactly one type, so the untyped notice added
		// no entry.
		assertEquals(Collections.singletonMap("notice", 2), stored);
		assertEquals(Collections.singletonMap("notice", 2), cached);
		DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { typeId });
	}

	/** The user's message counts per type in the count table. */
	private static Map<String, Integer> stored(Long userId) {
		// One row per message type of the user; an empty map when the user has none.
		return DB.query(DBRoute.workflow, "SELECT fbilltype, fquantitysum FROM t_msg_quantitysum WHERE fuserid = ? AND fdatatype = 'msg'",
				new Object[] { userId }, rs -> {
					Map<String, Integer> counts = new HashMap<>();
					while (rs.next()) {
						counts.put(rs.getString(1), rs.getInt(2));
					}
					return counts;
				});
	}

	private static int sum(List<QuantitySummaryInfo> infos) {
		int sum = 0;
		for (QuantitySummaryInfo info : infos) {
			sum += info.getQuantitysum();
		}
		return sum;
	}
}
