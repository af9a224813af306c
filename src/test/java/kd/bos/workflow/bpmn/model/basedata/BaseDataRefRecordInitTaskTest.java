/*
 * Deploys a model that refers to one piece of base data, deletes the reference rows of that
 * definition, and runs BaseDataRefRecordInitTask. It then queries t_wf_basedatarefrecord, joined
 * with t_wf_dynconfscheme, for the row the task wrote. One test names a key auditor in the
 * process's afterAudit properties, and the other adds a role participant to node audit1. Because
 * the rows are deleted first, a matching row can only come from the task's run.
 */
package kd.bos.workflow.bpmn.model.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** The start-up task that records, per scheme of an enabled process, the base data its model refers to. */
class BaseDataRefRecordInitTaskTest {

	@Test
	void theKeyAuditorOfAProcessIsRecordedForItsScheme() {
		long auditor = ProcessTestSupport.newUser("keyAuditor");
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		JSONObject afterAudit = new JSONObject();
		afterAudit.put("afterAuditbtn", true);
		afterAudit.put("personRange", "assign");
		// The key auditor is given as a one-element list of user ids, with personRange "assign".
		afterAudit.put("keyAuditor", Collections.singletonList(auditor));
		model.getJSONObject("properties").put("afterAudit", afterAudit);
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		// Clearing this definition's records makes the assertion depend on execute writing them
		// again.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_basedatarefrecord WHERE fprocdefid = ?", new Object[] { def.getId() });

		// The task runs in the current request context, with null as its second argument.
		new BaseDataRefRecordInitTask().execute(RequestContext.get(), null);

		// The join requires the record's scheme to belong to the same definition. The lambda
		// returns the first fvalue or null, so a missing row shows as null against the auditor's
		// id.
		assertEquals(Long.valueOf(auditor), DB.query(DBRoute.workflow,
				"SELECT r.fvalue FROM t_wf_basedatarefrecord r INNER JOIN t_wf_dynconfscheme s ON s.fid = r.fschemeid "
						+ "WHERE r.fprocdefid = ? AND s.fprocdefid = ? AND r.ftype = ?",
				new Object[] { def.getId(), def.getId(), "WorkflowKeyAuditor" }, rs -> rs.next() ? rs.getLong(1) : null));
	}
	@Test
	void aRoleNamedByAParticipantIsRecordedForItsScheme() {
		// Only an id is generated; the test creates no role itself, and the record is expected to
		// hold the id as written in the model.
		long role = ID.genLongId();
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		JSONObject roleParticipant = new JSONObject();
		roleParticipant.put("type", "role");
		roleParticipant.put("roleId", role);
		JSONArray shapes = model.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			// Only the shape whose resourceId is audit1 gets the role, appended to its existing
			// participant list.
			if ("audit1".equals(shapes.getJSONObject(i).getString("resourceId"))) {
				shapes.getJSONObject(i).getJSONObject("properties").getJSONObject("participant").getJSONArray("participant").add(roleParticipant);
			}
		}
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_basedatarefrecord WHERE fprocdefid = ?", new Object[] { def.getId() });

		new BaseDataRefRecordInitTask().execute(RequestContext.get(), null);

		// The expected text joins factivityid and fproperty with "/", so the record must name node
		// audit1 and its participant property.
		assertEquals("audit1/participant", DB.query(DBRoute.workflow,
				"SELECT r.factivityid, r.fproperty FROM t_wf_basedatarefrecord r INNER JOIN t_wf_dynconfscheme s ON s.fid = r.fschemeid "
						+ "WHERE r.fprocdefid = ? AND s.fprocdefid = ? AND r.ftype = ? AND r.fvalue = ?",
				new Object[] { def.getId(), def.getId(), "workflowRole", role },
				rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
	}
}
