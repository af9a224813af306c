/*
 * Tests the precomputed participants of the nodes still ahead of a process, read through
 * TaskService and PreComputorHelper. The tests cover a running two-approver flow before and after
 * its first approval, and a prediction made from a bare definition and a bill. Other tests check
 * how often flowchart precomputation stores a valid record, and whether a stored record is still
 * read back after a dynamic-resource row is added. assigneesByNode reduces each record to the
 * audit nodes and their assignees, so the assertions compare plain maps.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** Predicted participants of the nodes ahead of a running instance. */
class PrecomputationJobsTest {

	/**
	 * Keeps only items whose node id starts with "audit" and has no underscore: "audit2" is kept
	 * and "audit2_x" is dropped. The LinkedHashMap keeps record order, and a repeated node id
	 * keeps its last assignee list.
	 */
	private static Map<String, List<Long>> assigneesByNode(IPreComputorRecord record) {
		Map<String, List<Long>> nodes = new LinkedHashMap<>();
		for (IPreComputorRecordItem item : record.getPcrData()) {
			if (item.getNodeId().startsWith("audit") && !item.getNodeId().contains("_")) {
				nodes.put(item.getNodeId(), item.getAssignee());
			}
		}
		return nodes;
	}

	@Test
	void theRecordNamesTheParticipantsOfTheNodesStillAhead() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		AuditFlowData flow = new AuditFlowData(2);

		Map<String, List<Long>> ahead = assigneesByNode(tasks.getPreComputorRecord(flow.instanceId));
		// Before any approval both audit nodes are ahead, each with its own approver.
		assertEquals(2, ahead.size());
		assertEquals(Collections.singletonList(flow.approvers[0]), ahead.get("audit1"));
		assertEquals(Collections.singletonList(flow.approvers[1]), ahead.get("audit2"));

		flow.approve(flow.approvers[0], "fine by me");
		// Recomputing after the first approval leaves only audit2 ahead.
		ahead = assigneesByNode(tasks.precomputationProcess(flow.instanceId));
		assertEquals(Collections.singletonMap("audit2", Collections.singletonList(flow.approvers[1])), ahead);
	}

	@Test
	void aProcessOfUserTasksWithoutDecisionsIsPredictedFromItsDefinition() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		long first = ProcessTestSupport.newUser("first");
		long second = ProcessTestSupport.newUser("second");
		// Deploys a two-node process whose participants are the two new users.
		ProcessDefinition definition = ProcessTestSupport.deploy(String.valueOf(first), String.valueOf(second));
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);

		// Predicts from the definition and the loaded bill alone, before any instance exists.
		Map<String, List<Long>> ahead = assigneesByNode(
				tasks.precomputationProcess(definition.getId(), ProcessTestSupport.loadBill(bill)));
		// the submit node goes to the one who submits, the next node to its participant
		assertEquals(Collections.singletonList(Long.valueOf(EngineTestSupport.USER_ID)), ahead.get("audit1"));
		assertEquals(Collections.singletonList(second), ahead.get("audit2"));
	}

	@Test
	void aFlowchartPrecomputationIsStoredAsTheOneValidRecord() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		AuditFlowData flow = new AuditFlowData(2);

		// Running the flowchart precomputation twice checks that a second run does not leave two
		// records with validity '1'.
		tasks.fullViewFlowchar(flow.instanceId, Boolean.TRUE);
		tasks.fullViewFlowchar(flow.instanceId, Boolean.TRUE);

		int valid = DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_precomputorinstance WHERE fprocinstid = ? AND fvalidity = '1'",
				new Object[] { flow.instanceId }, rs -> rs.next() ? rs.getInt(1) : 0);
		assertEquals(1, valid);
	}

	@Test
	void aStoredRecordWhoseSchemeIsMissingIsReadBackForTheFlowchart() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		AuditFlowData flow = new AuditFlowData(2);
		tasks.fullViewFlowchar(flow.instanceId, Boolean.TRUE);

		// The helper is run inside an engine command through the management service.
		IPreComputorRecord record = ProcessTestSupport.start().getManagementService().executeCommand(
				(Command<IPreComputorRecord>) ctx -> PreComputorHelper.getPreComputorRecordForFlowchar(flow.instanceId));
		assertEquals(Collections.singletonList(flow.approvers[1]), assigneesByNode(record).get("audit2"));
	}

	@Test
	void aDynamicResourceWithoutModifyDateLeavesTheStoredRecordReadableForTheFlowchart() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		AuditFlowData flow = new AuditFlowData(2);
		tasks.fullViewFlowchar(flow.instanceId, Boolean.TRUE);
		// The inserted dynamic resource for the instance has a create date but no modify date.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_dynresource (fid, fprocinstid, fcreatedate) VALUES (?, ?, ?)",
				new Object[] { ID.genLongId(), flow.instanceId, new Date() });

		IPreComputorRecord record = ProcessTestSupport.start().getManagementService().executeCommand(
				(Command<IPreComputorRecord>) ctx -> PreComputorHelper.getPreComputorRecordForFlowchar(flow.instanceId));
		assertEquals(Collections.singletonList(flow.approvers[1]), assigneesByNode(record).get("audit2"));
	}
}
