/*
 * Creates a source bill type with its own table and form, and inserts one enabled and one disabled
 * conversion rule from it to the test bill. It then deploys a model whose flow from start into a
 * BillTask carries a push relation of BOTP target bills. After an instance starts for a row of the
 * source table, buildConvertOpParameter for the bill task must offer the test bill with only the
 * enabled rule. The table, form and rule rows must exist before the task service builds the
 * parameter.
 */
package kd.bos.workflow.engine.billconv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;

/** A bill task reached by a manual push offers the conversion rules the host holds for the two bills. */
class BillConvertOpParameterTest {

	@Test
	void aManualPushOffersTheEnabledRulesOfTheBills() {
		// The random suffix gives each run its own entity number and table name.
		String source = "wftest_src" + ID.genLongId();
		// The source table holds only an id and a bill number.
		DB.execute(DBRoute.of("sys"), "CREATE TABLE t_" + source + " (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50) DEFAULT '')");
		ProcessTestSupport.billForm(source);
		String enabled = "r" + ID.genLongId();
		// This rule is enabled and is the only one expected in the result.
		DB.execute(DBRoute.base, "INSERT INTO t_botp_convertrule (fid, fsourceentitynumber, ftargetentitynumber, fname, fenabled) VALUES (?, ?, ?, ?, ?)",
				new Object[] { enabled, source, ProcessTestSupport.BILL, "to the test bill", "1" });
		// A second rule between the same two bills, but disabled, so the result shows that
		// disabled rules are left out.
		DB.execute(DBRoute.base, "INSERT INTO t_botp_convertrule (fid, fsourceentitynumber, ftargetentitynumber, fname, fenabled) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "r" + ID.genLongId(), source, ProcessTestSupport.BILL, "disabled", "0" });
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		// The process's entry bill is the new source type.
		root.getJSONObject("properties").put("entraBill", source);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		JSONObject billTask = ProcessTestSupport.userTask("bill", "bill", "1");
		// The user task is turned into a BillTask whose form is the test bill.
		billTask.getJSONObject("stencil").put("id", "BillTask");
		billTask.getJSONObject("properties").put("billSetting", Collections.singletonMap("formKey", ProcessTestSupport.BILL));
		shapes.add(billTask);
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		JSONObject relation = new JSONObject();
		relation.put("relationType", BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS);
		relation.put("conversionMode", BillConvertConstant.CONVERSIONMODE_PUSH);
		// The relation sits on flow f1 into the bill node and asks for BOTP target bills by push.
		ProcessTestSupport.flow(root, "f1", "start", "bill", null).getJSONObject("properties").put("billRelationshipModel", relation);
		ProcessTestSupport.flow(root, "f2", "bill", "end", null);
		ProcessTestSupport.deploy(root);
		long bill = ID.genLongId();
		// The source row is inserted with bill number "S" plus its id, and that id becomes the
		// instance's business key.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + source + " (fid, fbillno) VALUES (?, ?)", new Object[] { bill, "S" + bill });
		Long pi = ProcessTestSupport.startProcess(key, String.valueOf(bill), new HashMap<>());

		// The parameter is built for the instance's first task, the bill task.
		ConvertOpParameter parameter = ProcessTestSupport.start().getTaskService()
				.buildConvertOpParameter(Collections.singletonList(ProcessTestSupport.firstTask(pi).getId()));

		// The first offered bill is the test bill, the target of the relation.
		assertEquals(ProcessTestSupport.BILL, parameter.getBills().get(0).getEntityNumber());
		List<String> rules = parameter.getBills().get(0).getRules().stream().map(ConvertOpRule::getRuleId).collect(Collectors.toList());
		// Only the enabled rule's id is expected, so the disabled one must be filtered out.
		assertEquals(Collections.singletonList(enabled), rules);
	}
}
