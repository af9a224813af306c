/*
 * Builds link chains between test bills in the bill tracker table and checks the relation trees
 * that BOTPRelationGraphUtil.getBillRelations returns, as well as how
 * HorizontalBillRelationGraphRender draws them. All links use the same table definition id, TABLE,
 * which is registered once for ProcessTestSupport.BILL, so every tracker row points from one test
 * bill to another in that one table. A tree is rooted at the earliest source: for the chain a → b
 * → c, asking about b returns the root a, with b and then c below it. The remaining tests cover
 * the lock flag set by view rights, several pushed targets drawn as one stack, a voucher whose
 * sources come from a call to the accounting service, and circulation relations whose chain loops.
 */
package kd.bos.workflow.bizflow.graph.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.render.HorizontalBillRelationGraphRender;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;

/** The business-flow graph of a bill: the bills it came from and led to, from the host's bill tracker. */
public class BillRelationGraphTest {

	/**
	 * Fixed table definition id under which every tracker row in this class names its source and
	 * target bills.
	 */
	private static final long TABLE = 880001L;

	@BeforeAll
	static void start() {
		ProcessTestSupport.start();
		// MERGE keyed on ftableid lets the registration run again on a database that already holds
		// the row, without making a duplicate.
		DB.execute(DBRoute.base, "MERGE INTO t_botp_tabledefine (ftableid, fentitynumber, fentitykey) KEY (ftableid) VALUES (?, ?, ?)",
				new Object[] { TABLE, ProcessTestSupport.BILL, ProcessTestSupport.BILL });
	}

	static void link(String source, String target) {
		// Bill keys are numeric strings turned into Long values for the id columns, so a
		// non-numeric key fails here with NumberFormatException.
		DB.execute(DBRoute.base, "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) VALUES (?, ?, ?, ?, ?)",
				new Object[] { ID.genLongId(), TABLE, Long.valueOf(source), TABLE, Long.valueOf(target) });
	}

	/**
	 * Asks for the relation tree around the given bill of the test bill entity.
	 */
	static List<BillRelation> relations(String businessKey) {
		BillRelationParameter parameter = new BillRelationParameter();
		parameter.setEntityNumber(ProcessTestSupport.BILL);
		parameter.setBusinessKey(businessKey);
		return BOTPRelationGraphUtil.getBillRelations(parameter);
	}

	@Test
	void graphOfBillShowsWhereItCameFromAndWhatItLedTo() {
		String a = ProcessTestSupport.newBill(BigDecimal.ONE);
		String b = ProcessTestSupport.newBill(BigDecimal.ONE);
		String c = ProcessTestSupport.newBill(BigDecimal.ONE);
		link(a, b);
		link(b, c);

		List<BillRelation> roots = relations(b);
		assertEquals(1, roots.size());
		BillRelation root = roots.get(0);
		assertEquals(a, root.getBusinessKey());
		// The bill number is the key with a "B" in front, as newBill makes it; for example, key
		// "42" gives "B42".
		assertEquals("B" + a, root.getBillNo());
		BillRelation current = root.getTargets().get(0);
		assertEquals(b, current.getBusinessKey());
		assertEquals(c, current.getTargets().get(0).getBusinessKey());

		BillRelationGraphData graph = new HorizontalBillRelationGraphRender(5, null)
				.getBillRelationModel(roots, ProcessTestSupport.BILL, b, null);
		assertNotNull(graph.getBpmnModel());
		// Three bills plus the two links between them give five flow elements: one node for each
		// bill and one flow for each link.
		assertEquals(3 + 2, graph.getBpmnModel().getMainProcess().getFlowElementList().size());
	}

	@Test
	void aBillTheUserMayNotViewIsDrawnAsALockedCardUntilTheUserIsGivenTheViewRight() {
		String a = ProcessTestSupport.newBill(BigDecimal.ONE);
		// A new user who has no permission row for the bill entity, so the rendered card is
		// locked.
		long user = ProcessTestSupport.newUser("viewer");
		EngineTestSupport.login(String.valueOf(user));
		try {
			List<BillRelation> roots = relations(a);
			// The render is what puts the lock flag into each relation's data, so the flag is read
			// only after rendering.
			new HorizontalBillRelationGraphRender(5, null).getBillRelationModel(roots, ProcessTestSupport.BILL, a, null);
			assertEquals(Boolean.TRUE, roots.get(0).getDatas().get(GraphCodecConstants.KEY_LOCK));

			// Grants the user a permission item on the bill entity for org 0, which is enough for
			// the lock to go away.
			DB.execute(DBRoute.base, "INSERT INTO t_perm_userperm (fid, fuserid, fentitynum, fpermitemid, forgid) VALUES (?, ?, ?, '47150e89000000ac', 0)",
					new Object[] { ID.genLongId(), user, ProcessTestSupport.BILL });
			// The tree is read again, because the earlier roots already carry the lock flag from
			// the first render.
			roots = relations(a);
			new HorizontalBillRelationGraphRender(5, null).getBillRelationModel(roots, ProcessTestSupport.BILL, a, null);
			assertNull(roots.get(0).getDatas().get(GraphCodecConstants.KEY_LOCK));
		} finally {
			// Restores the default login even when an assertion above fails.
			EngineTestSupport.login(EngineTestSupport.USER_ID);
		}
	}

	@Test
	void threeBillsPushedFromOneAreDrawnAsOneStack() {
		String a = ProcessTestSupport.newBill(BigDecimal.ONE);
		String t1 = ProcessTestSupport.newBill(BigDecimal.ONE);
		String t2 = ProcessTestSupport.newBill(BigDecimal.ONE);
		String t3 = ProcessTestSupport.newBill(BigDecimal.ONE);
		link(a, t1);
		link(a, t2);
		link(a, t3);

		// The three targets of a come back as a single StackedBillRelation; its keys are compared
		// as sets because no order is assumed.
		List<BillRelation> targets = relations(a).get(0).getTargets();
		assertEquals(1, targets.size());
		assertTrue(targets.get(0) instanceof StackedBillRelation);
		assertEquals(new HashSet<>(Arrays.asList(t1, t2, t3)),
				new HashSet<>(((StackedBillRelation) targets.get(0)).getStackedBusKeys()));
	}

	@Test
	void billWithoutLinksIsItsOwnGraph() {
		String a = ProcessTestSupport.newBill(BigDecimal.ONE);
		List<BillRelation> roots = relations(a);
		assertEquals(1, roots.size());
		assertEquals(a, roots.get(0).getBusinessKey());
		assertTrue(roots.get(0).getTargets().isEmpty());
	}

	/** A voucher's graph asks the accounting service for the bills it was made from; it has none here. */
	@Test
	void voucherGraphAsksAccountingForItsSourceBills() {
		// A fresh voucher id that has no tracker rows, so any source has to come from the
		// accounting call.
		String voucher = String.valueOf(ID.genLongId());
		BillRelationParameter parameter = new BillRelationParameter();
		parameter.setEntityNumber("gl_voucher");
		parameter.setBusinessKey(voucher);
		List<BillRelation> roots = BOTPRelationGraphUtil.getBillRelations(parameter);

		assertEquals(1, roots.size());
		assertEquals(voucher, roots.get(0).getBusinessKey());
		assertTrue(roots.get(0).getSources().isEmpty());
		// Holds the lock on the shared call list while streaming it, so no record is added during
		// the scan.
		synchronized (StandInRecorder.CALLS) {
			assertTrue(StandInRecorder.CALLS.stream().anyMatch(c -> {
				// Each record is a service name plus a payload; payload slot 3 holds the method
				// name, and slot 4 holds the argument array, whose first value must be the voucher
				// id.
				Object[] payload = (Object[]) c[1];
				return "bizservice".equals(c[0]) && "getSourceBillInfoByVchId".equals(payload[3])
						&& Long.valueOf(voucher).equals(((Object[]) payload[4])[0]);
			}));
		}
	}

	/** The circulation graph of a bill whose chain of source bills loops back to an earlier bill still ends at the first bill. */
	@Test
	void circulationGraphOfALoopingChainEndsAtTheFirstBill() {
		long pi = ID.genLongId();
		String a = String.valueOf(ID.genLongId());
		String b = String.valueOf(ID.genLongId());
		// Rows: a with an empty source, b from a, and a again from b; the walk from b returns to a
		// and must stop there instead of going round the loop.
		String[][] rows = { { a, "" }, { b, a }, { a, b } };
		for (String[] row : rows) {
			DB.execute(DBRoute.workflow, "INSERT INTO t_wf_circulaterelation (fid, fprocinstid, fentitynumber, fbusinesskey, fsourceid)"
					+ " VALUES (?, ?, ?, ?, ?)", new Object[] { ID.genLongId(), pi, ProcessTestSupport.BILL, row[0], row[1] });
		}

		// The expected result is one root a, with b as its target, so each bill appears once even
		// though the chain loops.
		List<BillRelation> roots = ProcessTestSupport.start().getRuntimeService().getBillCirculateRelations(pi, b);
		assertEquals(1, roots.size());
		assertEquals(a, roots.get(0).getBusinessKey());
		assertEquals(b, roots.get(0).getTargets().get(0).getBusinessKey());
	}
}
