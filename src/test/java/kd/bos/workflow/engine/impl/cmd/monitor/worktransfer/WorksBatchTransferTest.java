/*
 * Gives a leaver both an open task and a workflow role entry, runs one batch transfer to a
 * receiver, and checks that both moved. The task's participants must be exactly the receiver. Role
 * membership must hold for the receiver and no longer for the leaver.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

/** A leaving user's tasks and roles go to the receiver in one batch transfer. */
class WorksBatchTransferTest {

	@Test
	void leaversTasksAndRolesGoToTheReceiver() {
		WorkflowService service = ProcessTestSupport.start();
		long leaver = ProcessTestSupport.newUser("leaver");
		long receiver = ProcessTestSupport.newUser("receiver");
		ProcessDefinition def = ProcessTestSupport.deploy(String.valueOf(leaver));
		Long pi = ProcessTestSupport.startProcess(def.getKey(), ProcessTestSupport.newBill(BigDecimal.ONE), null);
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		// The generated suffix keeps the role number unique, so the membership checks see only
		// this test's role.
		String roleNumber = "wt" + ID.genLongId();
		WorkflowRoleEntry entry = new WorkflowRoleEntry();
		entry.setOrg(1L);
		entry.setUser(leaver);
		WorkflowRole role = new WorkflowRole();
		role.setNumber(roleNumber);
		role.setName(roleNumber);
		role.setRoleEntry(Collections.singletonList(entry));
		// The role must be saved before the transfer, or the membership checks below would not
		// test the transfer.
		assertTrue(service.getManagementService().updateWorkflowRoleApi(Collections.singletonList(role)).getResult());

		Map<String, String> result = service.getRuntimeService().worksBatchTransfer(leaver, String.valueOf(receiver));
		// An empty details string is the result this test expects from a transfer with nothing
		// left over.
		assertEquals("", result.get("details"));

		// Building a set and comparing it to a singleton holding the receiver also proves the
		// leaver is no longer a participant.
		Set<Long> users = new HashSet<>();
		for (HistoricIdentityLinkEntity link : service.getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId()))) {
			users.add(link.getUserId());
		}
		assertEquals(Collections.singleton(receiver), users);
		// Membership moved: the receiver is now in the role and the leaver is not.
		assertTrue(service.getManagementService().isUserBelongToRole(receiver, roleNumber));
		assertFalse(service.getManagementService().isUserBelongToRole(leaver, roleNumber));
	}
}
