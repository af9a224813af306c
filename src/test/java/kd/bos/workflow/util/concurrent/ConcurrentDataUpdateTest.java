/*
 * Starts the test engine, creates a user, deploys a definition built from that user's id and
 * starts an instance for a bill of amount one. Inside one command it finds the instance's child
 * executions at audit1 and, for each, refreshes the activity name and runs the node-entry listener
 * by hand. The instance and its history tasks are read back only after executeCommand returns, so
 * the asserts check what is stored after the command has finished.
 */
package kd.bos.workflow.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.EnterNodeUpdateHiTaskPresentAssignee;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

/**
 * The activity names of a process instance and the present assignee of its history tasks are brought up to
 * date once the command that moved the process closes (here through the node-entry listener the designer
 * templates put on each node).
 */
class ConcurrentDataUpdateTest {

	@Test
	void instanceAndHistoryTasksShowWhereTheProcessStands() {
		WorkflowService service = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("presentApprover");
		ProcessDefinition def = ProcessTestSupport.deploy(String.valueOf(approver));
		Long pi = ProcessTestSupport.startProcess(def.getKey(), ProcessTestSupport.newBill(BigDecimal.ONE), null);
		service.getManagementService().executeCommand(cc -> {
			// Only child executions of this instance are visited, and the id check leaves any
			// execution at another node untouched.
			for (ExecutionEntity exec : cc.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(pi)) {
				if ("audit1".equals(exec.getActivityId())) {
					BPMNUtil.updateActivityName(exec);
					new EnterNodeUpdateHiTaskPresentAssignee().notify(exec);
				}
			}
			// The command must return a value; nothing is needed from it here.
			return null;
		});
		ExecutionEntity instance = service.getRuntimeService().getProcessInstance(pi);
		assertEquals("audit1", instance.getActivityId());
		assertEquals("audit 1", instance.getActivityName().getLocaleValue());
		List<HistoricTaskInstanceEntity> hiTasks = service.getHistoryService().createHistoricTaskInstanceQuery()
				.addFilter("processinstanceid", pi).list();
		// Without this check, an empty list would let the loop below pass without testing
		// anything.
		assertFalse(hiTasks.isEmpty());
		for (HistoricTaskInstanceEntity hiTask : hiTasks) {
			// contains rather than equals, so text around the user's name in the assignee string
			// is allowed.
			assertTrue(hiTask.getPresentAssignee().getLocaleValue().contains("presentApprover"));
		}
	}
}
