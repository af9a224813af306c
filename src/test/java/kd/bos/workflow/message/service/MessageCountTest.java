package kd.bos.workflow.message.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** A notice stored by the message centre counts for its receiver, and still does after the count is corrected from the data. */
class MessageCountTest {

	@Test
	void aStoredNoticeCountsOnceForItsReceiver() throws InterruptedException {
		EngineTestSupport.start();
		Long userId = ID.genLongId();
		long typeId = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber) VALUES (?, 'notice')", new Object[] { typeId });
		MessageInfo msg = new MessageInfo();
		msg.setTitle("notice " + userId);
		msg.setMessageContent(new LocaleString("content"));
		msg.setContent("content");
		msg.setType("notice");
		msg.setNotifyType("mcenter");
		msg.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
		MessageQuantitySummaryServcie counts = (MessageQuantitySummaryServcie) ServiceFactory.getService("MessageQuantitySummaryServcie");

		ServiceFactory.getService(IMessageCenterService.class).sendMessage(msg);

		int count = 0;
		for (int i = 0; i < 50 && count == 0; i++) {
			Thread.sleep(100);
			count = sum(counts.getMsgQuantitySummary(userId, "msg"));
		}
		assertEquals(1, count);
		// The user also has a finished application, so the correction rewrites the user's counts.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiprocinst (fid, fstartuserid, fendtime, fentitynumber) VALUES (?, ?, CURRENT_TIMESTAMP, 'bill')",
				new Object[] { ID.genLongId(), userId });
		counts.correctQuantitySummaryFromBizData(userId);
		DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { typeId });
		assertEquals(1, sum(counts.getMsgQuantitySummary(userId, "msg")));
	}

	private static int sum(List<QuantitySummaryInfo> infos) {
		int sum = 0;
		for (QuantitySummaryInfo info : infos) {
			sum += info.getQuantitysum();
		}
		return sum;
	}
}
