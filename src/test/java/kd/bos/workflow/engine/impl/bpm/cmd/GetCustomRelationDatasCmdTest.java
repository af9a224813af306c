package kd.bos.workflow.engine.impl.bpm.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.bizflow.graph.model.CustomRelationCardData;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.CorrelationServiceImpl;
import kd.bos.workflow.engine.impl.model.BusinessModelImpl;

/** A custom relation rule of the business-flow graph: its parse class finds the related bills. */
class GetCustomRelationDatasCmdTest {

	@Test
	void theRelationClassFindsTheBillsOfTheRule() {
		ProcessTestSupport.start();
		// Both bills share an amount taken from a fresh id, making other tests' bills unlikely to
		// have it, so the rule on amount finds just these two.
		BigDecimal amount = new BigDecimal(ID.genLongId() % 100000);
		String bill = ProcessTestSupport.newBill(amount);
		String other = ProcessTestSupport.newBill(amount);
		// The source bill itself counts among the bills the rule finds.
		assertEquals(new HashSet<>(Arrays.asList(bill, other)), relatedBills("amount", bill));
	}

	/** A rule on a reference field (the creator) matches the bills that refer to the same object. */
	@Test
	void aRuleOnAReferenceFieldFindsTheBillsReferringToTheSameObject() {
		ProcessTestSupport.start();
		long creator = ProcessTestSupport.newUser("creator");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The amounts differ (1 against 10), so only the shared creator can relate the two bills.
		String other = ProcessTestSupport.newBill(BigDecimal.TEN);
		DB.execute(DBRoute.of("sys"), "UPDATE t_" + ProcessTestSupport.BILL + " SET fcreator = ? WHERE fid IN (?, ?)",
				new Object[] { creator, Long.valueOf(bill), Long.valueOf(other) });
		assertEquals(new HashSet<>(Arrays.asList(bill, other)), relatedBills("creator", bill));
	}

	/** The keys of the bills a relation rule on the field of the test bill finds for the bill. */
	private static Set<String> relatedBills(String field, String bill) {
		// typeId keys the relation type and the rule number, the map lookup below and the cleanup
		// in finally.
		long typeId = ID.genLongId();
		JSONObject parseClass = new JSONObject();
		parseClass.put("class", CorrelationServiceImpl.class.getName());
		parseClass.put("appid", "wf");
		DB.execute(DBRoute.workflow, "INSERT INTO t_bpm_billrelationtype (fid, fnumber, fenable, fparseclass) VALUES (?, ?, '1', ?)",
				new Object[] { typeId, "rt" + typeId, parseClass.toJSONString() });
		JSONObject param = new JSONObject();
		param.put(CorrelationServiceImpl.PARAM_TARGETENTITY, ProcessTestSupport.BILL);
		param.put(CorrelationServiceImpl.PARAM_SRCFIELD, field);
		param.put(CorrelationServiceImpl.PARAM_TARGETFIELD, field);
		// Source and target are the same entity and the same field, so the rule relates bills of
		// the test bill entity with equal values in the field.
		DB.execute(DBRoute.workflow, "INSERT INTO t_bpm_billrelationmodel (fid, fnumber, fenable, frelationtype, frelationtypeid,"
				+ " fsrcbill, ftargetbill, fparamjson) VALUES (?, ?, '1', ?, ?, ?, ?, ?)", new Object[] { ID.genLongId(),
				"rm" + typeId, "rt" + typeId, typeId, ProcessTestSupport.BILL, ProcessTestSupport.BILL, param.toJSONString() });

		CustomRelationDatas datas;
		try {
			datas = ProcessTestSupport.start().getRepositoryService().getCustomRelationDatas(ProcessTestSupport.BILL, bill);
		} finally {
			// the rule is on the bill every test shares: other tests' processes must not find it
			DB.execute(DBRoute.workflow, "DELETE FROM t_bpm_billrelationmodel WHERE frelationtypeid = ?", new Object[] { typeId });
		}

		// The cards are keyed by relation type id. A rule that found nothing makes card null here
		// and the loop throws.
		CustomRelationCardData card = datas.getDatasMap().get(typeId);
		Set<String> keys = new HashSet<>();
		for (BusinessModelImpl info : card.getBillInfos()) {
			keys.add(info.getBusinessKey());
		}
		return keys;
	}
}
