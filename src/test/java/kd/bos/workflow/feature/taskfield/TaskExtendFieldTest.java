/*
 * Tests how task extend fields get their values from a bill. The first test creates a bill table,
 * registers its form, replaces the bill subject model row with one mapping billno to biz_str1,
 * inserts a bill, and deploys the standard test model rewritten to that bill to check the first
 * task's field. The second looks up a subject model row stored without a sample. The third reads a
 * base data field of a new test bill directly through TaskExtendFieldsFromDynamicObject.
 */
package kd.bos.workflow.feature.taskfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.feature.taskfield.datasource.TaskExtendFieldsFromDynamicObject;
import kd.bos.workflow.service.WorkflowService;

/** A task carries the extra fields that the bill subject model maps from its bill. */
class TaskExtendFieldTest {

	/**
	 * Entity number of the test bill; it also names its table, t_wftest_fieldbill.
	 */
	private static final String BILL = "wftest_fieldbill";

	@Test
	void taskShowsTheFieldsMappedFromItsBill() {
		WorkflowService service = ProcessTestSupport.start();
		// IF NOT EXISTS lets repeated runs reuse the table.
		DB.execute(DBRoute.of("sys"), "CREATE TABLE IF NOT EXISTS t_" + BILL + " (fid BIGINT NOT NULL PRIMARY KEY,"
				+ " fbillno VARCHAR(50) DEFAULT '', fbillstatus CHAR(1) DEFAULT 'A')");
		ProcessTestSupport.billForm(BILL);
		// The old row is deleted first so only one subject model row exists for this entity number
		// when it is looked up.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_billsubjectmodel WHERE fentitynumber = ?", new Object[] { BILL });
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_billsubjectmodel (fid, fentitynumber, fbillid, fsample, fbusinessfieldmappinginfo)"
				+ " VALUES (?, ?, ?, ?, ?)", new Object[] { ID.genLongId(), BILL, BILL, "",
						"[{\"fieldlist\":\"biz_str1\",\"mapping\":\"billno\"}]" });
		long billId = ID.genLongId();
		// The bill number is "F" plus the id, so an id of 42 gives "F42", which the assertion
		// below expects in biz_str1.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + BILL + " (fid, fbillno) VALUES (?, ?)", new Object[] { billId, "F" + billId });
		String key = ProcessTestSupport.newKey();
		// The default bill entity number is swapped in the serialized JSON, which replaces every
		// occurrence, not just one field.
		JSONObject model = JSON.parseObject(ProcessTestSupport.model(key, "1").toJSONString().replace(ProcessTestSupport.BILL, BILL));
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), String.valueOf(billId), null);
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertNotNull(task);
		assertEquals("F" + billId, task.getDynamicObject().getString("biz_str1"));
	}

	@Test
	void subjectModelWithoutSampleIsFound() {
		WorkflowService service = ProcessTestSupport.start();
		String bill = "wftest_nosample";
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_billsubjectmodel WHERE fentitynumber = ?", new Object[] { bill });
		// fsample is left out of the insert, so the loaded model's sample is expected to be null.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_billsubjectmodel (fid, fentitynumber, fbillid) VALUES (?, ?, ?)",
				new Object[] { ID.genLongId(), bill, bill });
		BillSubjectModelEntity model = service.getTaskService().findBillSubjectByEntityNumber(bill);
		assertEquals(bill, model.getBillId());
		assertNull(model.getSample());
	}

	@Test
	void aMappedBaseDataFieldWithoutSubPathShowsTheReferencedObjectsName() {
		ProcessTestSupport.start();
		String billId = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The "org" field is read with formatting turned off, and its value must come out as the
		// text root.
		TaskBusinessFieldInfo info = new TaskExtendFieldsFromDynamicObject().getValue(ProcessTestSupport.BILL, billId,
				Collections.singletonMap("isFormat", Boolean.FALSE), "org");
		assertEquals("root", String.valueOf(info.getValue()));
	}
}
