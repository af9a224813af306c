/*
 * Seeds t_wf_hiprocinst with two ended instances started by a new user on a bill type unique to
 * that user, and where needed seeds t_msg_quantitysum with stale counts of 7. The tests then call
 * the quantity-summary service, obtained from ServiceFactory by name. After
 * correctQuantitySummaryFromBizData or dealConcurrentQuantitySummary, each test reads the user's
 * APPLYED counts and expects a single row holding 2, the number of seeded instances. The idle user
 * has no instance rows, so these tests check that it does not disturb the other user's result.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Message counts: the correction recounts a user's counts from the workflow tables. */
class MessageQuantitySummaryTest {

	@Test
	void correctionReplacesAStaleCountWithTheCountOfTheWorkflowData() {
		EngineTestSupport.start();
		Long userId = ID.genLongId();
		// Suffixing the user id gives a bill type that no other run shares, so the expected 2
		// cannot pick up other data.
		String billType = "wf_qtybill" + userId;
		twoEndedProcesses(userId, billType);
		// The stale 7 differs from the true 2. A correction that kept the row, or added to it
		// (giving 9), fails the assertion.
		DB.execute(DBRoute.workflow, "insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum, fupdatedate) values (?, ?, ?, ?, ?, ?)",
				new Object[] { ID.genLongId(), userId, QuantitySummaryInfo.APPLYED, billType, 7, new Date() });
		MessageQuantitySummaryServcie service = (MessageQuantitySummaryServcie) ServiceFactory.getService("MessageQuantitySummaryServcie");

		service.correctQuantitySummaryFromBizData(Collections.singletonList(userId));

		List<QuantitySummaryInfo> counts = service.getMsgQuantitySummary(userId, QuantitySummaryInfo.APPLYED);
		assertEquals(1, counts.size());
		assertEquals(billType, counts.get(0).getBillType());
		assertEquals(2, counts.get(0).getQuantitysum());
	}

	@Test
	void aUserWithoutWorkflowDataDoesNotStopTheCorrectionOfTheOthers() {
		EngineTestSupport.start();
		Long idle = ID.genLongId();
		Long userId = ID.genLongId();
		String billType = "wf_qtybill" + userId;
		twoEndedProcesses(userId, billType);
		for (Long user : new Long[] { idle, userId }) {
			DB.execute(DBRoute.workflow, "insert into t_msg_quantitysum (fid, fuserid, fdatatype, fbilltype, fquantitysum, fupdatedate) values (?, ?, ?, ?, ?, ?)",
					new Object[] { ID.genLongId(), user, QuantitySummaryInfo.APPLYED, billType, 7, new Date() });
		}
		MessageQuantitySummaryServcie service = (MessageQuantitySummaryServcie) ServiceFactory.getService("MessageQuantitySummaryServcie");

		service.correctQuantitySummaryFromBizData(Arrays.asList(idle, userId));

		List<QuantitySummaryInfo> counts = service.getMsgQuantitySummary(userId, QuantitySummaryInfo.APPLYED);
		assertEquals(1, counts.size());
		assertEquals(2, counts.get(0).getQuantitysum());
	}

	@Test
	void aDiffOfAUserRecountedFromWorkflowDataIsNotAddedAgain() {
		EngineTestSupport.start();
		Long idle = ID.genLongId();
		Long userId = ID.genLongId();
		String billType = "wf_qtybill" + userId;
		twoEndedProcesses(userId, billType);
		MessageQuantitySummaryServcie service = (MessageQuantitySummaryServcie) ServiceFactory.getService("MessageQuantitySummaryServcie");

		// Each diff is 1, yet the expected total is 2, not 3. The user's count must come from the
		// two seeded instances, with the diff not applied on top.
		service.dealConcurrentQuantitySummary(Arrays.asList(new QuantitySummaryInfo(idle, QuantitySummaryInfo.APPLYED, billType, 1),
				new QuantitySummaryInfo(userId, QuantitySummaryInfo.APPLYED, billType, 1)));

		List<QuantitySummaryInfo> counts = service.getMsgQuantitySummary(userId, QuantitySummaryInfo.APPLYED);
		assertEquals(1, counts.size());
		assertEquals(2, counts.get(0).getQuantitysum());
	}

	/** Two ended processes of the bill type that the user started. */
	private static void twoEndedProcesses(Long userId, String billType) {
		// Two rows per call, which is why each test expects a count of 2. Only id, bill type,
		// starter and end time are filled.
		for (int i = 0; i < 2; i++) {
			DB.execute(DBRoute.workflow, "insert into t_wf_hiprocinst (fid, fentitynumber, fstartuserid, fendtime) values (?, ?, ?, ?)",
					new Object[] { ID.genLongId(), billType, userId, new Date() });
		}
	}
}
