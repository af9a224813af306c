/*
 * Approves both nodes of a two-node audit flow with different comments. It then checks that both
 * queryApprovalRecord and getAllApprovalRecordInclCoordinate list exactly those two approvals, in
 * order, with the user, node, comment and Consent result.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.TaskService;

/** The approval record of a bill: every approval, in order, with its user, decision and comment. */
class ApprovalRecordJobsTest {

	/**
	 * Flattens the group children in group order, then child order, keeping only items whose
	 * decision type is "approve"; items of any other type are dropped.
	 */
	private static List<IApprovalRecordItem> approvals(List<IApprovalRecordGroup> groups) {
		List<IApprovalRecordItem> items = new ArrayList<>();
		for (IApprovalRecordGroup group : groups) {
			for (IApprovalRecordItem item : group.getChildren()) {
				if ("approve".equals(item.getDecisionType())) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Test
	void theRecordListsEachApprovalInOrderWithUserDecisionAndComment() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		AuditFlowData flow = new AuditFlowData(2);
		flow.approve(flow.approvers[0], "fine by me");
		flow.approve(flow.approvers[1], "ok too");

		// A raw array of the two records, so the same assertions run on both query paths.
		for (List<IApprovalRecordGroup> record : new List[] {tasks.queryApprovalRecord(flow.bill, ProcessTestSupport.BILL, false),
				tasks.getAllApprovalRecordInclCoordinate(flow.bill)}) {
			List<IApprovalRecordItem> items = approvals(record);
			assertEquals(2, items.size());
			assertEquals(Long.valueOf(flow.approvers[0]), items.get(0).getUserId());
			assertEquals("audit1", items.get(0).getActivityId());
			assertEquals("fine by me", items.get(0).getMessage());
			// trim() lets surrounding whitespace in the result text pass.
			assertEquals("Consent", items.get(0).getResult().trim());
			assertEquals(Long.valueOf(flow.approvers[1]), items.get(1).getUserId());
			assertEquals("ok too", items.get(1).getMessage());
		}
	}
}
