/*
 * Deploys start → auto node → audit → end, where the auto node's listener, the condition on the
 * flow to audit, and audit's participant all name RecordingWorkflowPlugin. It then runs the
 * process on a new bill and checks that each hook was called with that bill and that the plugin's
 * chosen user is the task's only participant. A second test calls PersonParticipantParser
 * directly, outside any process, on a list that holds a user id and a process expression.
 */
package kd.bos.workflow.engine.extitf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.calculator.PersonParticipantParser;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** The plug-in a node names is called: an auto node's listener, a flow's condition, a user task's participant. */
class WorkflowPluginTest {

	@Test
	void thePluginsANodeNamesAreCalled() {
		// The same formatted plugin reference is used for the listener, the flow condition and the
		// participant.
		String plugin = ExternalInterfaceUtil.getFormattedValue(ExtItfConstants.PLUGIN, RecordingWorkflowPlugin.class.getName());
		JSONObject auto = ProcessTestSupport.shape("auto", "AutoTask", "auto");
		JSONObject info = new JSONObject();
		info.put("extItf", plugin);
		// The extItf property holds a list of JSON strings, not of objects.
		auto.getJSONObject("properties").put("extItf", Collections.singletonList(info.toJSONString()));
		auto.getJSONObject("properties").put("entityNumber", ProcessTestSupport.BILL);
		JSONObject audit = ProcessTestSupport.userTask("audit", "audit", "");
		// Turns the audit task's first participant entry into a plugin entry that points to the
		// recording plugin.
		JSONObject participant = audit.getJSONObject("properties").getJSONObject("participant").getJSONArray("participant").getJSONObject(0);
		participant.put("type", "plugin");
		participant.put("value", plugin);
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		shapes.add(auto);
		shapes.add(audit);
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f1", "start", "auto", null);
		JSONObject rule = new JSONObject();
		rule.put("_Type_", "wf_conditionalrule");
		rule.put("plugin", plugin);
		// The conditional rule on f2 names the plugin, so the flow to audit depends on the
		// plugin's hasTrueCondition answer.
		ProcessTestSupport.flow(root, "f2", "auto", "audit", null).getJSONObject("properties").put("conditionalRule", rule);
		ProcessTestSupport.flow(root, "f3", "audit", "end", null);
		ProcessTestSupport.deploy(root);
		long user = ProcessTestSupport.newUser("pluginuser");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Map<String, Object> vars = new HashMap<>();
		// The test expects the plugin to choose this user, who is handed over as the process
		// variable pluginUser.
		vars.put("pluginUser", user);
		Long pi = ProcessTestSupport.startProcess(key, bill, vars);

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertEquals("audit", task.getTaskDefinitionKey());
		List<HistoricIdentityLinkEntity> participants = ProcessTestSupport.start().getTaskService()
				.getParticipantInfoByTaskIds(Collections.singletonList(task.getId()));
		assertEquals(1, participants.size());
		assertEquals(user, participants.get(0).getUserId().longValue());
		// The plugin records each call as the hook name, a colon and the bill key, for example
		// "notify:" followed by the key.
		for (String call : Arrays.asList("notify:", "hasTrueCondition:", "calcUserIds:")) {
			assertTrue(RecordingWorkflowPlugin.CALLS.contains(call + bill), call + " in " + RecordingWorkflowPlugin.CALLS);
		}
	}

	/** The person parser called as a plug-in has no execution: a process expression in its list is skipped. */
	@Test
	void thePersonParserAsAPluginSkipsTheExpressionItCannotEvaluate() {
		ProcessTestSupport.start();
		long user = ProcessTestSupport.newUser("personuser");
		DynamicObject pme = BusinessDataServiceHelper.newDynamicObject("wf_participantmodel");
		// The value lists a user id and then the expression {proc.approver}.
		pme.set("value", user + ",{proc.approver}");

		IWorkflowPlugin parser = new PersonParticipantParser();
		// Only the user id comes back, because the expression needs an execution and is skipped.
		assertEquals(Collections.singletonList(user), parser.calcUserIds(pme, ProcessTestSupport.BILL, ProcessTestSupport.newBill(BigDecimal.ONE)));
	}
}
