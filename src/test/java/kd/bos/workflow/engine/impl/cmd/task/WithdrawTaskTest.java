package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

class WithdrawTaskTest {

	@Test
	void withdrawAfterApprovalTakesTheApprovalBackToTheApproversNode() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// Two user nodes: audit1 for the approver, then audit2 for user 1.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(String.valueOf(approver), "1").getKey(), bill, new HashMap<>());
		TaskEntity first = ProcessTestSupport.firstTask(pi);
		wf.getTaskService().complete(first.getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		assertEquals("audit2", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());

		// The withdraw uses the already completed task's id and the user who completed it.
		wf.getTaskService().withdrawTask(first.getId(), approver);
		ProcessTestSupport.waitForJobs(bill);

		assertEquals("audit1", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		// Only audit1 may be active afterwards. The audit2 task must be gone, not left beside it.
		assertEquals(1, ProcessTestSupport.tasks(pi).size());
	}
}
