package kd.bos.workflow.engine.impl.bpmn.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** A task of a bill of one's own, known by its form metadata only, carries the bill's number. */
class TaskBillNoTest {

	/** Makes a bill entity (table and bill form) and one bill, runs start → audit → end on it. */
	private static TaskEntity firstTaskOfOwnBill() {
		ProcessTestSupport.start();
		String entity = "wftest_own" + ID.genLongId();
		// A fresh entity name per run, with a table holding only the id and the bill number.
		DB.execute(DBRoute.of("sys"), "CREATE TABLE t_" + entity + " (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50) DEFAULT '')");
		ProcessTestSupport.billForm(entity);
		long bill = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + entity + " (fid, fbillno) VALUES (?, ?)", new Object[] { bill, "OWN-" + bill });
		// Every occurrence of the test bill entity number in the serialised model is replaced with
		// the new entity before reparsing.
		JSONObject model = JSON.parseObject(ProcessTestSupport.model(ProcessTestSupport.newKey(), "1").toJSONString()
				.replace(ProcessTestSupport.BILL, entity));
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		return ProcessTestSupport.firstTask(ProcessTestSupport.startProcess(def.getKey(), String.valueOf(bill), null));
	}

	@Test
	void aBillKnownByItsFormMetadataOnlyShowsItsNumberOnItsTask() {
		TaskEntity task = firstTaskOfOwnBill();
		// The expected number is the one inserted with the bill, "OWN-" followed by its id.
		assertEquals("OWN-" + task.getBusinessKey(), task.getBillNo());
	}
}
