/*
 * Tests the NoCodeAuditTask converter from the factory in both directions: designer JSON to
 * workflow JSON, and back. auditNode gives a fixed node with one person, one app role and two
 * decision options, the second marked to end the flow. Each test converts a fresh copy and checks
 * which fields change on the way out and which come back exactly. A new convert context is made
 * for every call.
 */
package kd.bos.workflow.nocode.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.EngineTestSupport;

/** The audit node converter's rules: a terminating decision and the participant, there and back. */
class NoCodeAuditTaskJsonConverterTest {

	@BeforeAll
	static void start() {
		EngineTestSupport.start();
	}

	static JSONObject auditNode() {
		return JSON.parseObject("{\"itemId\":\"audit\",\"_Type_\":\"NoCodeAuditTask\",\"name\":\"audit\","
				+ "\"participant\":{\"person\":[\"11\"],\"appRole\":[\"r1\"]},"
				+ "\"decisionOptions\":[{\"id\":\"d1\",\"number\":\"Consent\",\"auditType\":\"approve\"},"
				+ "{\"id\":\"d2\",\"number\":\"Back\",\"auditType\":\"reject\",\"terminateFlow\":true}]}");
	}

	@Test
	void terminatingDecisionAndParticipantConvertAndComeBack() {
		// The factory picks the converter by node type, the same string as the node's _Type_.
		INoCodeJsonConverter converter = NoCodeJsonConverterFactory.getConverter("NoCodeAuditTask");
		JSONObject wf = converter.convertToWorkflowJson(new NoCodeJsonConvertContext(), auditNode());
		JSONObject props = wf.getJSONObject("properties");
		JSONArray decisions = props.getJSONArray("decisionOptions");
		// terminateFlow on the second option turns its auditType into terminate. The first option,
		// without the flag, keeps approve.
		assertEquals("terminate", decisions.getJSONObject(1).getString("auditType"));
		assertEquals("approve", decisions.getJSONObject(0).getString("auditType"));
		// The converted participant list has two entries: the person id "11" as a plain value, and
		// a NoCodeParticipant entry. That entry's value is a JSON string holding the original
		// participant under "participant", here shown by its appRole.
		JSONArray participants = props.getJSONObject("participant").getJSONArray("participant");
		assertEquals(2, participants.size());
		assertEquals("11", participants.getJSONObject(0).getString("value"));
		assertEquals("NoCodeParticipant", participants.getJSONObject(1).getString("type"));
		assertEquals(JSON.parseArray("[\"r1\"]"), JSON.parseObject(participants.getJSONObject(1).getString("value"))
				.getJSONObject("participant").getJSONArray("appRole"));

		JSONObject back = converter.convertToNoCodeJson(new NoCodeJsonConvertContext(), wf);
		JSONObject decision = back.getJSONArray("decisionOptions").getJSONObject(1);
		// Converting back restores the reject type. No originAuditType key may be left behind, and
		// the participant must equal the original.
		assertEquals("reject", decision.getString("auditType"));
		assertNull(decision.get("originAuditType"));
		assertEquals(auditNode().getJSONObject("participant"), back.getJSONObject("participant"));
	}

	@Test
	void parentIdsComeBackAsTheListGiven() {
		INoCodeJsonConverter converter = NoCodeJsonConverterFactory.getConverter("NoCodeAuditTask");
		JSONObject node = auditNode();
		node.put("parentIds", JSON.parseArray("[\"start\",\"gw\"]"));
		JSONObject back = converter.convertToNoCodeJson(new NoCodeJsonConvertContext(),
				converter.convertToWorkflowJson(new NoCodeJsonConvertContext(), node));
		// The parentIds list must come back equal, with the same items in the same order.
		assertEquals(node.get("parentIds"), back.get("parentIds"));
	}

	/** A model without the stored no-code participant (set outside the no-code designer) rebuilds it from the participant list. */
	@Test
	void wholeOrganisationParticipantIsRebuiltFromTheModel() {
		INoCodeJsonConverter converter = NoCodeJsonConverterFactory.getConverter("NoCodeAuditTask");
		JSONObject node = auditNode();
		node.put("participant", JSON.parseObject("{\"orgRelation\":{\"all\":{\"_orgs_\":[\"5\"]}}}"));
		JSONObject wf = converter.convertToWorkflowJson(new NoCodeJsonConvertContext(), node);
		// Removing extData.noCode_participant leaves only the engine participant list to rebuild
		// from. The org "5" under _orgs_ must come back as the list under orgRelation.all.
		wf.getJSONObject("properties").getJSONObject("extData").remove("noCode_participant");

		JSONObject back = converter.convertToNoCodeJson(new NoCodeJsonConvertContext(), wf);
		assertEquals(JSON.parseArray("[\"5\"]"), back.getJSONObject("participant").getJSONObject("orgRelation").getJSONArray("all"));
	}
}
