/*
 * Builds process models as designer JSON, checks them with the repository's validator and looks
 * for one expected error in the result. Most tests take the designer template with a fresh key,
 * change a single shape or flow, and match an error by activity id together with property, info
 * type or info text. show turns the whole error list into the failure message. The closed-loop
 * test deploys definitions first, because call reads the latest deployed definition of a key when
 * the JSON is built, so the order of the deploys decides which call activities get an id.
 */
package kd.bos.workflow.validation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.model.ModelTestSupport;
import kd.bos.workflow.engine.repository.ProcessDefinition;

class ProcessValidationTest {

	/**
	 * Converts the JSON text to a BPMN model and returns the repository's findings; an empty list
	 * means the model passed.
	 */
	private static List<ValidationError> validate(String json) {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		return repo.validateProcesses(ModelTestSupport.toBpmnModel(json), null);
	}

	/**
	 * One error per line as activityId/infoType/property:info, so a failed assert prints every
	 * error, not just the one that was missing.
	 */
	private static String show(List<ValidationError> errors) {
		return errors.stream().map(e -> e.getActivityId() + "/" + e.getInfoType() + "/" + e.getProperty() + ":" + e.getInfo())
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Searches only the top-level childShapes by resourceId. An unknown id throws with the id as
	 * message, so a renamed template shape fails at once rather than with a NullPointerException
	 * later.
	 */
	private static JSONObject shape(JSONObject root, String id) {
		JSONArray shapes = root.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			if (id.equals(shapes.getJSONObject(i).getString("resourceId"))) {
				return shapes.getJSONObject(i);
			}
		}
		throw new IllegalArgumentException(id);
	}

	/** start → the nodes in a row → audit (user 1) → end, under the key, of organisation 1. */
	private static JSONObject through(String key, JSONObject... nodes) {
		JSONObject root = ProcessTestSupport.root(key);
		root.getJSONObject("properties").put("orgUnitId", "1");
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		// prev holds the id of the last shape added, so each node is linked from the one before
		// it. Flows are named prev_next, e.g. start_call1, then call1_call2. With no nodes, prev
		// stays start and the only link to audit is start_audit.
		String prev = "start";
		for (JSONObject node : nodes) {
			shapes.add(node);
			ProcessTestSupport.flow(root, prev + "_" + node.getString("resourceId"), prev, node.getString("resourceId"), null);
			prev = node.getString("resourceId");
		}
		// audit is added after the loop so that it follows the last node, or start when there are
		// none.
		shapes.add(ProcessTestSupport.userTask("audit", "audit", "1"));
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, prev + "_audit", prev, "audit", null);
		ProcessTestSupport.flow(root, "audit_end", "audit", "end", null);
		return root;
	}

	/** A call activity bound to the newest process of the key (the definition id set when one is deployed). */
	private static JSONObject call(String id, String key) {
		JSONObject call = ProcessTestSupport.shape(id, "CallActivity", id);
		call.getJSONObject("properties").put("callProcessNumber", key);
		// The lookup happens when the JSON is built, so a key that is not yet deployed gives a
		// call with a number but no callProcessId.
		ProcessDefinition definition = ProcessTestSupport.start().getRepositoryService().getLatestProcessDefinitionByKey(key);
		if (definition != null) {
			call.getJSONObject("properties").put("callProcessId", definition.getId());
		}
		call.getJSONObject("properties").put("calledWay", "bindByProdefId");
		return call;
	}

	@Test
	void goodModelPasses() {
		// The unchanged template must pass, so an error found by the other tests comes from the
		// one change each of them makes.
		List<ValidationError> errors = validate(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		assertTrue(errors.isEmpty(), show(errors));
	}

	@Test
	void taskWithoutParticipantIsNamed() {
		JSONObject root = JSON.parseObject(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		shape(root, "AuditTask1").getJSONObject("properties").remove("participant");
		List<ValidationError> errors = validate(root.toJSONString());
		assertTrue(errors.stream().anyMatch(e -> "AuditTask1".equals(e.getActivityId()) && "participant".equals(e.getProperty())
				&& "error".equals(e.getInfoType()) && "参与人设置不能为空".equals(e.getInfo())), show(errors));
	}

	/** An approval on a boundary event's branch that only a dynamic flow leads to: validating it ends. */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void approvalReachedOnlyByADynamicBoundaryFlowIsValidated() {
		// Adds a boundary timer on AuditTask1 whose only branch leads through a dynamic flow to a
		// copy of AuditTask1 and then to the end event.
		JSONObject root = JSON.parseObject(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		JSONObject timer = ProcessTestSupport.shape("BoundaryTimerEvent1", "BoundaryTimerEvent", "Late");
		shape(root, "AuditTask1").getJSONArray("outgoing").add(JSON.parseObject("{\"resourceId\":\"BoundaryTimerEvent1\"}"));
		// The round trip through text makes a deep copy, so the edits below leave AuditTask1
		// itself unchanged.
		JSONObject late = JSON.parseObject(shape(root, "AuditTask1").toJSONString());
		late.put("resourceId", "AuditTask2");
		late.getJSONObject("properties").put("number", "AuditTask2");
		// Cleared so the copy does not keep AuditTask1's outgoing list, which now names the timer.
		late.put("outgoing", new JSONArray());
		root.getJSONArray("childShapes").add(timer);
		root.getJSONArray("childShapes").add(late);
		ProcessTestSupport.flow(root, "SequenceFlow3", "BoundaryTimerEvent1", "AuditTask2", null).put("dynamic", true);
		ProcessTestSupport.flow(root, "SequenceFlow4", "AuditTask2", "EndNoneEvent1", null);

		// The result is only checked to be present; what the test asserts is that validate returns
		// before the 60-second timeout.
		assertNotNull(validate(root.toJSONString()));
	}

	@Test
	void brokenFlowIsNamed() {
		JSONObject root = JSON.parseObject(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		// With no target, two messages are expected on the flow itself.
		shape(root, "SequenceFlow2").remove("target");
		List<ValidationError> errors = validate(root.toJSONString());
		// Only the info texts of this flow's errors are kept, so each expected message is checked
		// whatever order the errors come in.
		List<String> flowErrors = errors.stream().filter(e -> "SequenceFlow2".equals(e.getActivityId()))
				.map(ValidationError::getInfo).collect(Collectors.toList());
		assertTrue(flowErrors.contains("必须有目标节点"), show(errors));
		assertTrue(flowErrors.contains("无效的线，需要修复流程"), show(errors));
		// the end event left without an incoming flow is named too
		assertTrue(errors.stream().anyMatch(e -> "EndNoneEvent1".equals(e.getActivityId())), show(errors));
	}

	@Test
	void batchRejectOfATaskWhoseDecisionHasNoNumberIsNamed() {
		JSONObject root = JSON.parseObject(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		JSONObject audit = shape(root, "AuditTask1").getJSONObject("properties");
		// The first decision option loses its number while batch reject is switched on; the error
		// is expected on property batchRejectDec.
		audit.getJSONArray("decisionOptions").getJSONObject(0).remove("number");
		JSONObject batchReject = new JSONObject();
		batchReject.put("batchReject", true);
		audit.put("batchReject", batchReject);
		List<ValidationError> errors = validate(root.toJSONString());
		assertTrue(errors.stream().anyMatch(e -> "AuditTask1".equals(e.getActivityId()) && "batchRejectDec".equals(e.getProperty())), show(errors));
	}

	@Test
	void subProcessCallingBackThroughItsSecondCallActivityIsAClosedLoop() {
		// A process with no call activities, deployed first so that call1 can bind to its id.
		String plain = ProcessTestSupport.deploy(through(ProcessTestSupport.newKey())).getKey();
		String key = ProcessTestSupport.newKey();
		String sub = ProcessTestSupport.newKey();
		// key is not deployed yet, so call2 carries only the key as callProcessNumber. call1 to
		// plain forms no loop, so any loop has to go through call2.
		ProcessTestSupport.deploy(through(sub, call("call1", plain), call("call2", key)));
		// Now key calls sub, and sub calls key back through call2: key to sub to key.
		ProcessTestSupport.deploy(through(key, call("call", sub)));

		// A fresh model of key is validated, not deployed; the loop is expected to be reported on
		// its call activity named call.
		List<ValidationError> errors = validate(through(key, call("call", sub)).toJSONString());
		assertTrue(errors.stream().anyMatch(e -> "call".equals(e.getActivityId()) && "子流程存在闭环调用".equals(e.getInfo())), show(errors));
	}
}
