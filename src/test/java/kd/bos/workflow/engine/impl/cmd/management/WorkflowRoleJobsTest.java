/*
 * Sends roles built by role through updateWorkflowRoleApi and checks membership with
 * isUserBelongToRole. The service is fetched once in @BeforeAll and shared by all tests. Each test
 * makes its role number unique with a generated id, so roles saved by other tests do not collide.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.ManagementService;

/** Workflow roles synchronised through the open API and the membership question. */
class WorkflowRoleJobsTest {

	private static ManagementService management;

	@BeforeAll
	static void start() {
		management = EngineTestSupport.start().getManagementService();
	}

	/**
	 * Builds a role with one entry for organisation 1; a null name, role type or user goes to the
	 * setters as is.
	 */
	private static WorkflowRole role(String number, String name, String roleType, Long user) {
		WorkflowRoleEntry entry = new WorkflowRoleEntry();
		entry.setOrg(1L);
		entry.setUser(user);
		WorkflowRole role = new WorkflowRole();
		role.setNumber(number);
		role.setName(name);
		role.setRoleType(roleType);
		role.setRoleEntry(Collections.singletonList(entry));
		return role;
	}

	@Test
	void syncedRoleMakesItsUserAMember() {
		String number = "r" + ID.genLongId();
		WorkflowRoleResult result = management.updateWorkflowRoleApi(Collections.singletonList(role(number, number, null, 1L)));
		assertTrue(result.getResult(), result.getDesc());
		assertTrue(management.isUserBelongToRole(1L, number));
		assertFalse(management.isUserBelongToRole(2L, number));
		// A role number that was never saved gives false.
		assertFalse(management.isUserBelongToRole(1L, "no" + number));
	}

	@Test
	void roleTypeOfAnExistingRoleCannotChange() {
		String number = "r" + ID.genLongId();
		assertTrue(management.updateWorkflowRoleApi(Collections.singletonList(role(number, number, null, 1L))).getResult());
		WorkflowRoleResult result = management.updateWorkflowRoleApi(
				Collections.singletonList(role(number, null, "approvalposition", null)));
		assertFalse(result.getResult());
		assertTrue(result.getDesc().contains(number), result.getDesc());
	}

	@Test
	void nameTakenByAnotherRoleIsRejected() {
		String number = "r" + ID.genLongId();
		String name = "n" + number;
		assertTrue(management.updateWorkflowRoleApi(Collections.singletonList(role(number, name, null, 1L))).getResult());
		WorkflowRoleResult result = management.updateWorkflowRoleApi(
				Collections.singletonList(role("o" + number, name, null, 1L)));
		assertFalse(result.getResult());
		// The rejected role must not have been saved, so user 1 is no member of the second number.
		assertEquals(Boolean.FALSE, management.isUserBelongToRole(1L, "o" + number));
	}
}
