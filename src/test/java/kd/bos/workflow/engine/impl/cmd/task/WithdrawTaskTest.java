/*
 * Checks withdrawing an approval back to the node that gave it, and withdrawing a later node, on
 * models with two or three audit nodes built through ProcessTestSupport. ApproverModifyListener is
 * registered by class name on the approverModify event of the audit2 node. It records into a
 * static list whether the task it is handed is the very object the current command context holds.
 * The second test clears that list right before the withdrawal, so only calls made by the
 * withdrawal are checked.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

class WithdrawTaskTest {

	@Test
	void withdrawAfterApprovalTakesTheApprovalBackToTheApproversNode() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The model has the approver's node and then user 1's node; the test expects their keys to
		// be audit1 and audit2.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(String.valueOf(approver), "1").getKey(), bill, new HashMap<>());
		TaskEntity first = ProcessTestSupport.firstTask(pi);
		wf.getTaskService().complete(first.getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		assertEquals("audit2", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());

		// The withdrawal is asked for with the id of the first, already completed task and by the
		// approver who completed it.
		wf.getTaskService().withdrawTask(first.getId(), approver);
		ProcessTestSupport.waitForJobs(bill);

		assertEquals("audit1", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		// Exactly one task must be open afterwards, so the audit2 task was removed rather than
		// kept beside the restored audit1 task.
		assertEquals(1, ProcessTestSupport.tasks(pi).size());
	}

	/** Notes, on each approver change, whether it was handed the task open in the command. */
	public static class ApproverModifyListener implements TaskListener {
		/**
		 * Static, so it collects calls from every listener instance the engine creates; the test
		 * clears it before the step it checks.
		 */
		static final List<Boolean> OPEN_TASK = new ArrayList<>();

		@Override
		public void notify(AgentTask task) {
			// Identity comparison, not equals: true only when findById returns the same entity
			// object the engine hands to the listener in this command.
			OPEN_TASK.add(Context.getCommandContext().getTaskEntityManager().findById(task.getId()) == task);
		}
	}

	@Test
	void withdrawToANodeAfterTheSubmitterHandsTheApproverChangeTheRestoredTask() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		// Three audit nodes: two assigned to the approver and the last to user 1.
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), String.valueOf(approver), String.valueOf(approver), "1");
		JSONObject listener = new JSONObject();
		listener.put("event", "approverModify");
		listener.put("implementationType", "class");
		listener.put("implementation", ApproverModifyListener.class.getName());
		JSONArray listeners = new JSONArray();
		listeners.add(listener);
		JSONArray shapes = model.getJSONArray("childShapes");
		// Attaches the listener only to the shape whose resourceId is audit2.
		for (int i = 0; i < shapes.size(); i++) {
			if ("audit2".equals(shapes.getJSONObject(i).getString("resourceId"))) {
				shapes.getJSONObject(i).getJSONObject("properties").put("taskListeners", listeners);
			}
		}
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(model).getKey(), bill, new HashMap<>());
		wf.getTaskService().complete(ProcessTestSupport.firstTask(pi).getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		TaskEntity second = ProcessTestSupport.firstTask(pi);
		wf.getTaskService().complete(second.getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		// Drops the entries left by approver changes while the process advanced, so only the
		// withdrawal's calls remain.
		ApproverModifyListener.OPEN_TASK.clear();

		// withdrawAbandonTask on the completed audit2 task, with a null user id.
		wf.getTaskService().withdrawAbandonTask(second.getId(), null);
		ProcessTestSupport.waitForJobs(bill);

		assertEquals("audit2", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		// Exactly one approver change fired during the withdrawal, and its task was the one open
		// in the command.
		assertEquals(Collections.singletonList(true), ApproverModifyListener.OPEN_TASK);
	}
}
