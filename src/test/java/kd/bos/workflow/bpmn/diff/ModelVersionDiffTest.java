/*
 * Checks diffs between two versions of a designer model. BpmnDiffUtil builds a patch from one
 * version's JSON node to another's, and applying that patch to the old version must give the new
 * one. ManagementService.compareVersionDifference turns the same change into log entries for
 * changed properties and removed elements. secondVersion makes three changes to the
 * ModelTestSupport designer JSON, so the naming test expects exactly three entries.
 */
package kd.bos.workflow.bpmn.diff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.model.ModelTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogImpl;
import kd.bos.workflow.service.WorkflowService;

class ModelVersionDiffTest {

	/** Version 2: the audit task renamed, its participant changed, the start's name dropped. */
	private static String secondVersion(String first) {
		// The changes are made on a parsed copy, so the first version's string stays unchanged for
		// comparison.
		JSONObject root = JSON.parseObject(first);
		JSONArray shapes = root.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shape = shapes.getJSONObject(i);
			JSONObject props = shape.getJSONObject("properties");
			if ("AuditTask1".equals(shape.getString("resourceId"))) {
				props.put("name", "Approve twice");
				// Replaces the value of the first participant entry with "1,2", which is the
				// change the participant log entry must show.
				props.getJSONObject("participant").getJSONArray("participant").getJSONObject(0).put("value", "1,2");
			} else if ("StartSignalEvent1".equals(shape.getString("resourceId"))) {
				// The name key is removed rather than blanked, so the start's old name "Start"
				// appears as removed.
				props.remove("name");
			}
		}
		return root.toJSONString();
	}

	@Test
	void diffPatchesBackToTheNewVersion() {
		String v1 = ModelTestSupport.designerJson(ModelTestSupport.freshKey());
		String v2 = secondVersion(v1);
		JsonNode source = BpmnDiffUtil.getNode(v1);
		JsonNode target = BpmnDiffUtil.getNode(v2);
		JsonNode patch = BpmnDiffUtil.getBpmnPatch(source, target);
		// The patch is applied to a freshly parsed node of v1, so source is never the node being
		// patched; the second check shows that an empty diff patches v1 back to itself.
		assertEquals(target, BpmnDiffUtil.applyPatch(BpmnDiffUtil.getNode(v1), patch));
		// no change, nothing to patch
		assertEquals(source, BpmnDiffUtil.applyPatch(BpmnDiffUtil.getNode(v1), BpmnDiffUtil.getBpmnPatch(source, BpmnDiffUtil.getNode(v1))));
	}

	@Test
	void aListInsideAnElementThatHasAnIdGetsItsMissingIds() {
		// The option already has id "7", while its participant entry has none.
		String json = "{\"properties\":{\"decisionOptions\":[{\"id\":\"7\",\"participant\":[{\"value\":\"1\"}]}]}}";
		JSONObject option = JSON.parseObject(BpmnDiffUtil.fixArrayElementId(json)).getJSONObject("properties")
				.getJSONArray("decisionOptions").getJSONObject(0);
		assertEquals("7", option.getString("id"));
		// The id filled in is only checked for presence, because its value is generated; the
		// existing "7" must be kept.
		assertNotNull(option.getJSONArray("participant").getJSONObject(0).getString("id"));
	}

	@Test
	void aRemovedNodeIsPatchedAwayAndLoggedAsDeleted() {
		WorkflowService wf = ModelTestSupport.start();
		String v1 = ModelTestSupport.designerJson(ModelTestSupport.freshKey());
		JSONObject root = JSON.parseObject(v1);
		JSONArray shapes = root.getJSONArray("childShapes");
		// Drops SequenceFlow2, which is the flow from AuditTask1 to EndNoneEvent1.
		shapes.removeIf(s -> "SequenceFlow2".equals(((JSONObject) s).getString("resourceId")));
		String v2 = root.toJSONString();
		JsonNode patch = BpmnDiffUtil.getBpmnPatch(BpmnDiffUtil.getNode(v1), BpmnDiffUtil.getNode(v2));
		assertEquals(BpmnDiffUtil.getNode(v2), BpmnDiffUtil.applyPatch(BpmnDiffUtil.getNode(v1), patch));

		// The new version goes first and the old one second; the single entry for the removed flow
		// must name its former target, EndNoneEvent1, in its old value.
		List<ModelModifyLogEntity> logs = wf.getManagementService().compareVersionDifference(v2, v1,
				new ModelModifyLogImpl(null, null, null), Collections.emptySet());
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).getOldval().contains("EndNoneEvent1"), logs.get(0).getOldval());
	}

	@Test
	void compareVersionDifferenceNamesTheChangedNode() {
		WorkflowService wf = ModelTestSupport.start();
		RepositoryService repo = wf.getRepositoryService();
		String key = ModelTestSupport.freshKey();
		String v1 = ModelTestSupport.designerJson(key);
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setName("Model test process");
		model.setType("AuditFlow");
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", v1);
		// The model is saved first so that its resource id can be passed into the log record.
		repo.saveModel(model, res);

		List<ModelModifyLogEntity> logs = wf.getManagementService().compareVersionDifference(secondVersion(v1), v1,
				new ModelModifyLogImpl(null, null, model.getBPMNXMLID()), Collections.emptySet());
		// Writes one line per entry in the form element/property:old->new, used only as the
		// failure message.
		String shown = logs.stream().map(l -> l.getElementId() + "/" + l.getProperty() + ":" + l.getOldval() + "->" + l.getContent())
				.collect(Collectors.joining("\n"));
		assertTrue(logs.stream().anyMatch(l -> "AuditTask1".equals(l.getElementId()) && "name".equals(l.getProperty())
				&& "Approve".equals(l.getOldval()) && "Approve twice".equals(l.getContent())), shown);
		assertTrue(logs.stream().anyMatch(l -> "AuditTask1".equals(l.getElementId()) && "participant".equals(l.getProperty())
				&& l.getContent().contains("1,2")), shown);
		assertTrue(logs.stream().anyMatch(l -> "StartSignalEvent1".equals(l.getElementId()) && "Start".equals(l.getOldval())), shown);
		// Exactly three entries: the task's name, the task's participant and the start's removed
		// name.
		assertEquals(3, logs.size(), shown);
		repo.deleteModel(model.getId());
	}
}
