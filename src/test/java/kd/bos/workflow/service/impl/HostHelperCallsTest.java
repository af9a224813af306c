/*
 * Checks three reads the host's WorkflowServiceHelper makes for business code against one started
 * audit: the user's to-do tasks, their count and the bill's approval records. ApiTestData creates
 * the user and starts the audit used for all three reads.
 */
package kd.bos.workflow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.ApiTestData;

/** The IWorkflowService calls the host's WorkflowServiceHelper makes for its business code. */
class HostHelperCallsTest {

	@Test
	void theHostHelperReadsTheToDoTasksTheirCountAndTheApprovalRecords() {
		long approver = ApiTestData.user(false);
		// The approver's id is passed as a string, the form every helper call below also takes.
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));

		DynamicObjectCollection tasks = WorkflowServiceHelper.getToHandleTasksByUserId(0, 10, String.valueOf(approver));
		assertEquals(1, tasks.size());
		assertEquals(audit.task.getId().longValue(), tasks.get(0).getLong("id"));
		assertEquals(Long.valueOf(1L), WorkflowServiceHelper.getTaskCountByType(String.valueOf(approver), "toHandle"));
		// The trailing true is passed through to the approval-record lookup for the bill. The test
		// asks only that some record comes back.
		assertFalse(WorkflowServiceHelper.getApprovalRecords(ProcessTestSupport.BILL, audit.bill, true).isEmpty());
	}
}
