package kd.bos.workflow.bpmn.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** A bill task reached over a flow whose bill relation is pushed by hand waits in a task for the person. */
class BillTaskManualPushTest {

	@Test
	void aManualPushBillTaskMakesATask() {
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		JSONObject billTask = ProcessTestSupport.userTask("bill", "bill", "1");
		billTask.getJSONObject("stencil").put("id", "BillTask");
		shapes.add(billTask);
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		JSONObject relation = new JSONObject();
		relation.put("relationType", "botpTargetBills");
		relation.put("conversionMode", "manualpush");
		ProcessTestSupport.flow(root, "f1", "start", "bill", null).getJSONObject("properties").put("billRelationshipModel", relation);
		ProcessTestSupport.flow(root, "f2", "bill", "end", null);
		ProcessTestSupport.deploy(root);
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);

		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertNotNull(task);
		assertEquals("bill", task.getTaskDefinitionKey());
	}
}
