package kd.bos.workflow.engine.impl.bpmn.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** A task of a bill carries the bill's number. */
class TaskBillNoTest {

	@Test
	void aBillKnownByItsFormMetadataOnlyShowsItsNumberOnItsTask() {
		ProcessTestSupport.start();
		String entity = "wftest_own" + ID.genLongId();
		DB.execute(DBRoute.of("sys"), "CREATE TABLE t_" + entity + " (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50) DEFAULT '')");
		ProcessTestSupport.billForm(entity);
		long bill = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + entity + " (fid, fbillno) VALUES (?, ?)", new Object[] { bill, "OWN-" + bill });
		JSONObject model = JSON.parseObject(ProcessTestSupport.model(ProcessTestSupport.newKey(), "1").toJSONString()
				.replace(ProcessTestSupport.BILL, entity));
		ProcessDefinition def = ProcessTestSupport.deploy(model);

		Long pi = ProcessTestSupport.startProcess(def.getKey(), String.valueOf(bill), null);

		assertEquals("OWN-" + bill, ProcessTestSupport.firstTask(pi).getBillNo());
	}
}
