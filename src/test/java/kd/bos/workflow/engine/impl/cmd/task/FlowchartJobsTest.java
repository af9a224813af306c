/*
 * Tests flowchart data for process instances and the approval history shown for a countersign
 * node. The first test runs a two-approver flow past its first node and reads the flowchart init
 * data. The second deploys a model whose audit2 node is turned into a countersign, then writes
 * history rows straight into the workflow tables. The at and comment helpers build those rows, so
 * the test sets up a state with two rounds without running them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.service.WorkflowService;

/** The flowchart of an instance: the graph with its nodes and the node it stands at. Needs jaxen (dom4j XPath) on the classpath. */
class FlowchartJobsTest {

	@Test
	void theFlowchartOfARunningInstanceStandsAtItsOpenNode() {
		WorkflowService wf = ProcessTestSupport.start();
		// A two-approver flow; approving with the first approver moves the instance to audit2.
		AuditFlowData flow = new AuditFlowData(2);
		flow.approve(flow.approvers[0], "fine by me");

		Map<String, Object> data = wf.getRepositoryService()
				.getFlowchartInitDataByProcInstId(wf.getHistoryService().getHistoricProcessInstance(flow.instanceId));
		// currentCellId names the node the instance stands at, and graph_xml still holds every
		// node, including the one already passed.
		assertEquals("audit2", data.get("currentCellId"));
		assertTrue(String.valueOf(data.get("graph_xml")).contains("audit1"));
	}

	@Test
	void theLatestRoundOfACountersignWithoutItsSummaryGetsOne() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		// The same user approves both nodes, so that user can own the history rows below.
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), String.valueOf(approver), String.valueOf(approver));
		// Turns audit2 into a YunzhijiaTask with businessModel passByOne, which makes it a
		// countersign node.
		for (Object shape : model.getJSONArray("childShapes")) {
			if ("audit2".equals(((JSONObject) shape).getString("resourceId"))) {
				((JSONObject) shape).getJSONObject("stencil").put("id", "YunzhijiaTask");
				((JSONObject) shape).getJSONObject("properties").put("businessModel", "passByOne");
			}
		}
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(model).getKey(), bill, new HashMap<>());
		// audit2, a countersign, ran two rounds: the older one ended with its summary, the latest one has none
		long older = ID.genLongId(), latest = ID.genLongId();
		// The activity row for audit2 takes the latest group id as its parent task and ends at
		// minute 3, so it marks the latest round.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiactinst (fid, factid, facttype, fprocinstid, fparenttaskid, fexecutiontype, fendtime, fassigneeid)"
				+ " VALUES (?, 'audit2', 'YunzhijiaTask', ?, ?, 'byHand', ?, ?)", new Object[] { ID.genLongId(), pi, latest, at(3), approver });
		// The older round gets a user comment at minute 1 and a summary (null user) at minute 2;
		// the latest round gets only a user comment at minute 3.
		comment(pi, older, approver, 1);
		comment(pi, older, null, 2);
		comment(pi, latest, approver, 3);

		List<ApprovalHistoryRecord> records = wf.getRepositoryService().getApprovalHistoryRecords(pi, "audit2", false);
		// A summary row with no user is added at the head of the latest round; with the approver's
		// comment that makes two records.
		assertNull(records.get(0).getUserId(), "a summary heads the latest round");
		assertEquals(2, records.size());
	}

	/**
	 * Appends the minute to a fixed hour as a single digit, so only 0 to 9 give a valid timestamp;
	 * 12, for example, would give a malformed string and Timestamp.valueOf would throw.
	 */
	private static Timestamp at(int minute) {
		return Timestamp.valueOf("2024-01-01 10:0" + minute + ":00");
	}

	/**
	 * Writes one approve comment on audit2; the round id is both the group id (as a string) and
	 * the task id, and a null userId makes the row a summary.
	 */
	private static void comment(Long pi, long group, Long userId, int minute) {
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hicomment (fid, factivityid, fprocinstid, fgroupid, ftaskid, fuserid, ftype, fdecisiontype, ftime, fentitynumber)"
				+ " VALUES (?, 'audit2', ?, ?, ?, ?, 'comment', 'approve', ?, ?)",
				new Object[] { ID.genLongId(), pi, String.valueOf(group), group, userId, at(minute), ProcessTestSupport.BILL });
	}
}
