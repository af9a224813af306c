/*
 * Runs a deployed two-node model to its end through the task service and checks the historic
 * instance, and suspends and then activates a one-node instance. After each complete, the test
 * waits on the bill's jobs before reading the instance's first task again.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

class RuntimeRunToEndTest {

	@Test
	void lastApprovalEndsTheInstanceAndTheHistoryShowsItFinished() {
		WorkflowService wf = ProcessTestSupport.start();
		// The two arguments give the two audit nodes that the test meets as audit1 and then
		// audit2.
		ProcessDefinition def = ProcessTestSupport.deploy("1", "1");
		String bill = ProcessTestSupport.newBill(new BigDecimal("5"));
		Long pi = ProcessTestSupport.startProcess(def.getKey(), bill, new HashMap<>());

		TaskEntity first = ProcessTestSupport.firstTask(pi);
		assertEquals("audit1", first.getTaskDefinitionKey());
		Map<String, Object> vars = new HashMap<>();
		vars.put("auditMessage", "ok");
		// Completes as user 1, passing an audit message as a task variable.
		wf.getTaskService().complete(first.getId(), 1L, vars);
		ProcessTestSupport.waitForJobs(bill);

		TaskEntity second = ProcessTestSupport.firstTask(pi);
		assertEquals("audit2", second.getTaskDefinitionKey());
		wf.getTaskService().complete(second.getId(), 1L, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);

		// No first task after the second approval means the instance has left its last node.
		assertNull(ProcessTestSupport.firstTask(pi));
		HistoricProcessInstance hi = wf.getHistoryService().getHistoricProcessInstance(pi);
		assertNotNull(hi.getEndTime());
		// The history records an end time and names the end event "end" as the last activity.
		assertEquals("end", hi.getEndActivityId());
	}

	@Test
	void suspendAndActivateAnInstance() {
		WorkflowService wf = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), bill, new HashMap<>());

		wf.getRuntimeService().suspendProcessInstanceById(pi);
		// Suspending the instance also marks its open task as suspended, and activating it clears
		// the flag.
		assertTrue(ProcessTestSupport.firstTask(pi).isSuspended());
		wf.getRuntimeService().activateProcessInstanceById(pi);
		assertFalse(ProcessTestSupport.firstTask(pi).isSuspended());
	}
}
