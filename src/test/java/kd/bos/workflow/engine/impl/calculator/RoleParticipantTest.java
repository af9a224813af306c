/*
 * Saves a workflow role through IWorkflowService with two entries, each binding a different user
 * to a different organisation. It then points every participant of the standard model at that role
 * and the bill's organisation field. The role's database id is read back by number, so the model
 * can refer to it. The first task must list only the user entered for organisation 1.
 */
package kd.bos.workflow.engine.impl.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.impl.ServiceFactory;

/** A node whose participant is a workflow role goes to the role member of the bill's organisation. */
class RoleParticipantTest {

	/**
	 * Each entry binds one user to one organisation, with function type 1.
	 */
	private static WorkflowRoleEntry member(long org, long user) {
		WorkflowRoleEntry entry = new WorkflowRoleEntry();
		entry.setOrg(org);
		entry.setFunctiontype(1L);
		entry.setUser(user);
		return entry;
	}

	@Test
	void roleParticipantResolvesToTheMemberOfTheBillsOrganisation() {
		ProcessTestSupport.start();
		// A new organisation under parent 1 gives the role a second entry that must not match, so
		// the result shows filtering by organisation rather than taking every member.
		long otherOrg = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (?, ?, ?, ?)",
				new Object[] { otherOrg, "o" + otherOrg, "other", 1L });
		long member = ProcessTestSupport.newUser("member");
		long otherMember = ProcessTestSupport.newUser("otherMember");
		WorkflowRole saved = new WorkflowRole();
		saved.setNumber("r" + otherOrg);
		saved.setName("approvers" + otherOrg);
		saved.setOrgUnit(1L);
		saved.setRoleEntry(Arrays.asList(member(otherOrg, otherMember), member(1L, member)));
		WorkflowRoleResult result = ((IWorkflowService) ServiceFactory.getService("IWorkflowService"))
				.updateWorkflowRole(Collections.singletonList(saved));
		assertTrue(result.getResult(), result.getDesc());
		// Yields 0 when the number is not found, which the model would then carry as its role id.
		long role = DB.query(DBRoute.workflow, "SELECT fid FROM t_wf_role WHERE fnumber = ?", new Object[] { saved.getNumber() },
				rs -> rs.next() ? rs.getLong(1) : 0L);

		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		JSONArray shapes = model.getJSONArray("childShapes");
		// Every shape with a participant property is rewritten, and only the first entry of its
		// participant list is changed.
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject props = shapes.getJSONObject(i).getJSONObject("properties");
			if (props.containsKey("participant")) {
				JSONObject participant = props.getJSONObject("participant").getJSONArray("participant").getJSONObject(0);
				participant.put("type", "role");
				participant.put("value", saved.getName());
				participant.put("roleId", role);
				participant.put("businessOrgField", "ENTI_org");
			}
		}
		String key = ProcessTestSupport.deploy(model).getKey();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		List<Long> users = ProcessTestSupport.start().getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId()))
				.stream().map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
		// Comparing with a one-element list checks both that the organisation-1 member is chosen
		// and that otherMember is left out.
		assertEquals(Collections.singletonList(member), users);
	}
}
