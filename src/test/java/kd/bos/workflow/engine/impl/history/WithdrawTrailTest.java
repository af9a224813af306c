/*
 * Deploys the chain start → audit1 → auto → audit2 → end, approves audit1, withdraws it and
 * approves it again. The auto node carries an external interface whose third operation argument is
 * a freshly generated name. The test ties the withdraw to that operation by scanning
 * StandInRecorder.CALLS for an 'operation' entry whose first argument is that name. Checks on the
 * current task key before and after the withdraw show the instance moving past the auto node and
 * back to audit1, with a single open task.
 */
package kd.bos.workflow.engine.impl.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/** The approval trail records the automatic nodes between two user nodes, so a withdraw can pass back across them. */
class WithdrawTrailTest {

	@Test
	void withdrawPassesBackAcrossAnAutoNode() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		// The generated id keeps the operation name unique to this run, so a matching recorded
		// call points to this test's auto node.
		String unsubmit = "wfunop" + ID.genLongId();
		JSONObject info = new JSONObject();
		info.put("extItf", ExternalInterfaceUtil.buildExtItfOperationValue("wfop" + ID.genLongId(), null, unsubmit, null));
		info.put("entityNumber", ProcessTestSupport.BILL);
		JSONObject auto = ProcessTestSupport.shape("auto", "AutoTask", "auto");
		// The interface is stored as a one-element list holding the JSON text of info, not the
		// object itself.
		auto.getJSONObject("properties").put("extItf", Arrays.asList(info.toJSONString()));
		auto.getJSONObject("properties").put("entityNumber", ProcessTestSupport.BILL);
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		// audit1 goes to the new approver, so that the same user can complete it and later
		// withdraw it. audit2 goes to user 1.
		shapes.add(ProcessTestSupport.userTask("audit1", "audit1", String.valueOf(approver)));
		shapes.add(auto);
		shapes.add(ProcessTestSupport.userTask("audit2", "audit2", "1"));
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f1", "start", "audit1", null);
		ProcessTestSupport.flow(root, "f2", "audit1", "auto", null);
		ProcessTestSupport.flow(root, "f3", "auto", "audit2", null);
		ProcessTestSupport.flow(root, "f4", "audit2", "end", null);
		ProcessTestSupport.deploy(root);
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		TaskEntity first = ProcessTestSupport.firstTask(pi);
		wf.getTaskService().complete(first.getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		// Reaching audit2 after a single completion shows that the auto node ran in between
		// without any user step.
		assertEquals("audit2", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());

		wf.getTaskService().withdrawTask(first.getId(), approver);
		ProcessTestSupport.waitForJobs(bill);

		assertEquals("audit1", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		assertEquals(1, ProcessTestSupport.tasks(pi).size());
		boolean reversed = false;
		// The scan holds the lock on CALLS. Each entry is a name followed by an argument array,
		// and |= keeps the flag true once any entry matches.
		synchronized (StandInRecorder.CALLS) {
			for (Object[] call : StandInRecorder.CALLS) {
				reversed |= "operation".equals(call[0]) && unsubmit.equals(((Object[]) call[1])[0]);
			}
		}
		assertTrue(reversed, "the auto node's withdraw operation runs");

		// Approving audit1 again must reach audit2 once more, so the route past the auto node
		// still works after the withdraw.
		wf.getTaskService().complete(ProcessTestSupport.firstTask(pi).getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		assertEquals("audit2", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
	}
}
