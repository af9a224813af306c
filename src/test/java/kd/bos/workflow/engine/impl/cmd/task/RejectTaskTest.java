/*
 * Tests rejecting with completeWithCheck. Each test builds an AuditFlowData chain of approval
 * nodes and approves the early ones in order. The current approver then rejects, and nextNodeId
 * names the node the instance returns to. The shared reject helper waits for the bill's jobs
 * before it returns, so each later assertion sees the state after that asynchronous work.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;

/** A reject sends the instance back to the chosen earlier node. */
class RejectTaskTest {

	@Test
	void rejectFromTheThirdNodeGoesBackToTheFirstNotTheSecond() {
		AuditFlowData flow = new AuditFlowData(3);
		flow.approve(flow.approvers[0], "ok 1");
		flow.approve(flow.approvers[1], "ok 2");
		// The id is read before the reject, because afterwards flow.task() returns the new task at
		// audit1. The comment row of the rejected task is then found by this id.
		Long rejected = flow.task().getId();

		reject(flow, flow.approvers[2], "audit1");

		assertEquals("audit1", flow.task().getTaskDefinitionKey());
		// Exactly one live task shows that the instance kept no task at audit2 or audit3 next to
		// the one at audit1.
		assertEquals(1, ProcessTestSupport.tasks(flow.instanceId).size());
		// The decision type and the result number are joined with a slash, so "reject/Reject"
		// checks both at once. With no matching row the lambda gives null and the assertion fails.
		assertEquals("reject/Reject", DB.query(DBRoute.workflow,
				"select fdecisiontype, fresultnumber from t_wf_hicomment where ftaskid=? and fuserid=?",
				new Object[] { rejected, flow.approvers[2] }, rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null));
	}

	@Test
	void afterTheRejectTheNodeApprovedAgainGoesOnToItsNextNode() {
		AuditFlowData flow = new AuditFlowData(2);
		flow.approve(flow.approvers[0], "ok");
		reject(flow, flow.approvers[1], "audit1");

		flow.approve(flow.approvers[0], "ok again");

		assertEquals("audit2", flow.task().getTaskDefinitionKey());
	}

	@Test
	void theRejectedNodeIsDismissedAndGoesBackToTheRejectingNode() {
		JSONObject props = new JSONObject();
		// With backRejectedActivity set, the node that was rejected is marked dismissed. Approving
		// audit1 again then jumps straight to audit3, skipping audit2.
		props.put("backRejectedActivity", true);
		AuditFlowData flow = new AuditFlowData(3, props);
		flow.approve(flow.approvers[0], "ok");
		flow.approve(flow.approvers[1], "ok");
		reject(flow, flow.approvers[2], "audit1");
		assertEquals("dismissed", flow.task().getHandleState());

		flow.approve(flow.approvers[0], "ok again");

		assertEquals("audit3", flow.task().getTaskDefinitionKey());
	}

	private static void reject(AuditFlowData flow, long userId, String nodeId) {
		Map<String, Object> vars = new HashMap<>();
		// The "Reject" result number set here is the second half of the "reject/Reject" value
		// checked in the comment table.
		vars.put("auditNumber", "Reject");
		vars.put("auditMessage", "no");
		vars.put("nextNodeId", nodeId);
		ProcessTestSupport.start().getTaskService().completeWithCheck(flow.task().getId(), userId, vars);
		ProcessTestSupport.waitForJobs(flow.bill);
	}
}
