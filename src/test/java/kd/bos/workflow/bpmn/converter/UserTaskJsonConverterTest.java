package kd.bos.workflow.bpmn.converter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;

/** Deploying a user task whose participants the converter reads from the bill's fields. */
class UserTaskJsonConverterTest {

	@Test
	void aRoleParticipantWhoseOrganisationIsABillFieldDeploys() {
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		JSONObject role = new JSONObject();
		role.put("type", "role");
		role.put("roleId", ID.genLongId());
		role.put("businessOrgField", "ENTI_org");
		JSONArray shapes = model.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			if ("audit1".equals(shapes.getJSONObject(i).getString("resourceId"))) {
				shapes.getJSONObject(i).getJSONObject("properties").getJSONObject("participant").getJSONArray("participant").add(role);
			}
		}

		assertNotNull(ProcessTestSupport.deploy(model).getId());
	}
}
