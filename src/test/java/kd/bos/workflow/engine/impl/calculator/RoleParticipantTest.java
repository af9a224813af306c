package kd.bos.workflow.engine.impl.calculator;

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
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** A node whose participant is a workflow role goes to the role member of the bill's organisation. */
class RoleParticipantTest {

	private static void member(long role, long org, long user) {
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_roleentry (fentryid, fid, fseq, forg, fuser) VALUES (?, ?, ?, ?, ?)",
				new Object[] { ID.genLongId(), role, 1, org, user });
	}

	@Test
	void roleParticipantResolvesToTheMemberOfTheBillsOrganisation() {
		ProcessTestSupport.start();
		long otherOrg = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (?, ?, ?, ?)",
				new Object[] { otherOrg, "o" + otherOrg, "other", 1L });
		long member = ProcessTestSupport.newUser("member");
		long otherMember = ProcessTestSupport.newUser("otherMember");
		long role = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_role (fid, fnumber, fname, forgunit, fmanager, froletype) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { role, "r" + role, "approvers", 1L, 1L, "user" });
		member(role, otherOrg, otherMember);
		member(role, 1L, member);

		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		JSONArray shapes = model.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject props = shapes.getJSONObject(i).getJSONObject("properties");
			if (props.containsKey("participant")) {
				JSONObject participant = props.getJSONObject("participant").getJSONArray("participant").getJSONObject(0);
				participant.put("type", "role");
				participant.put("value", "approvers");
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
		assertEquals(Collections.singletonList(member), users);
	}
}
