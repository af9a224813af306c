/*
 * Puts a new user in the creator column of a test bill. It then deploys the standard one-audit
 * model with the audit participant replaced by a relation rule on that bill field. Reading the
 * first task's participant row checks that the rule resolved to that user.
 */
package kd.bos.workflow.engine.impl.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** A relation participant whose reference person is a field of the bill. */
class RelationParticipantTest {

	@Test
	void theBillsCreatorGetsTheTask() {
		long creator = ProcessTestSupport.newUser("creator");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// newBill returns the id as a string but fid is numeric, hence Long.valueOf. The update
		// runs before the start, so the bill already names the creator when the task is made.
		DB.execute(DBRoute.of("sys"), "UPDATE t_" + ProcessTestSupport.BILL + " SET fcreator = ? WHERE fid = ?",
				new Object[] { creator, Long.valueOf(bill) });
		JSONObject relation = new JSONObject();
		relation.put("type", "relation");
		relation.put("relationType", "person");
		relation.put("referencePerson", "ENTI_creator");
		relation.put("personRelation", "self");
		JSONArray list = new JSONArray();
		list.add(relation);
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		// childShapes index 1 is used as the audit shape; its participant list is replaced with
		// the one relation entry.
		JSONObject audit = model.getJSONArray("childShapes").getJSONObject(1);
		audit.getJSONObject("properties").getJSONObject("participant").put("participant", list);
		String key = ProcessTestSupport.deploy(model).getKey();

		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertNotNull(task);
		// Only rows of type participant count; null comes back when the task has none, and that
		// fails the comparison below.
		Long assignee = DB.query(DBRoute.workflow, "SELECT fuserid FROM t_wf_participant WHERE ftaskid = ? AND ftype = 'participant'",
				new Object[] { task.getId() }, rs -> rs.next() ? rs.getLong(1) : null);
		assertEquals(Long.valueOf(creator), assignee);
	}
}
