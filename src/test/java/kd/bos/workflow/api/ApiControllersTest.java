/*
 * Runs the open-API controllers directly against a started engine and checks the status, error
 * code and data of each CustomApiResult they return. Before each test, the engine is started and
 * the user from ApiTestData.user(true) is logged in. After each test, EngineTestSupport.USER_ID is
 * logged in again, so a test that switches users part-way never leaves a later test running as
 * someone else. Most tests start an audit on a fresh bill through ApiTestData.startAudit, call one
 * controller, and then check the effect through ProcessTestSupport or by reading the workflow
 * tables.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/** The controllers of the open API (version 2), called as the host's open API calls them. */
class ApiControllersTest {

	@BeforeEach
	void loginAsAdministrator() {
		EngineTestSupport.start();
		// login takes the user id as text, so the numeric id from ApiTestData is turned into a
		// string first.
		EngineTestSupport.login(String.valueOf(ApiTestData.user(true)));
	}

	@AfterEach
	void logout() {
		// Restores the default login, also after a test that logged in as the approver or as
		// another user.
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	/**
	 * Builds a role with one entry that gives the user org 1 and function type 1; for number "r7"
	 * the name becomes "role r7".
	 */
	private static WorkflowRole role(String number, Long user) {
		WorkflowRoleEntry entry = new WorkflowRoleEntry();
		entry.setOrg(1L);
		entry.setFunctiontype(1L);
		entry.setUser(user);
		WorkflowRole role = new WorkflowRole();
		role.setNumber(number);
		role.setName("role " + number);
		role.setRoleEntry(Collections.singletonList(entry));
		return role;
	}

	@Test
	void theEngineControllerFindsSuspendsResumesAndAbortsTheProcessOfABill() {
		// The audit carries the bill key, the instance id and the first task that later steps act
		// on.
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(ApiTestData.user(false)));
		ApiEngineController controller = new ApiEngineController();
		CustomApiResult<Long> found = controller.getProInsIdByBusinessKeyAndEntityNumber(audit.bill, ProcessTestSupport.BILL);
		assertEquals(audit.instanceId, found.getData(), found.getMessage());
		// Suspend and then revoke must both report success before the abort, so the abort runs on
		// an instance that was suspended and resumed.
		assertTrue(controller.suspendProcessInstanceByProcessInstanceId(audit.instanceId).getStatus());
		assertTrue(controller.revokeProcessInstancesByProcessInstanceId(audit.instanceId).getStatus());
		CustomApiResult<String> aborted = controller.abortProcessInstance(audit.instanceId);
		assertTrue(aborted.getStatus(), aborted.getMessage());
		// Waits for the bill's jobs so that the ending started by the abort is done before the
		// test checks that no task is left.
		ProcessTestSupport.waitForJobs(audit.bill);
		assertNull(ProcessTestSupport.firstTask(audit.instanceId));
	}

	@Test
	void theTaskControllerGivesTheApprovalRecordsOfABill() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));
		CustomApiResult<List<IApprovalRecordGroup>> records = new TaskController()
				.getApprovalRecords(ProcessTestSupport.BILL, audit.bill, true);
		assertTrue(records.getStatus(), records.getMessage());
		assertFalse(records.getData().isEmpty());
	}

	@Test
	void aBusinessTaskIsCirculatedOnlyByItsOwnParticipant() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));
		// Marks the task's history row as coming from 'biz'; the circulate calls below then meet
		// the participant check that this test is about.
		DB.execute(DBRoute.workflow, "update t_wf_hitaskinst set fsource = 'biz' where fid = ?", new Object[] {audit.task.getId()});
		// The reader is another fresh user, neither the approver nor the logged-in caller.
		List<Long> readers = Collections.singletonList(ApiTestData.user(false));

		// Logged in as a user who does not take part in the task, the call must come back with
		// USER_DONT_HAVE_PERMISSION.
		EngineTestSupport.login(String.valueOf(ApiTestData.user(false)));
		CustomApiResult<Map<String, Object>> other = new TaskController().circulateTask(audit.task.getId(), readers, "look", approver);
		assertEquals(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), other.getErrorCode(), other.getMessage());
		// The same call made as the approver succeeds; the @AfterEach method restores the default
		// login afterwards.
		EngineTestSupport.login(String.valueOf(approver));
		CustomApiResult<Map<String, Object>> own = new TaskController().circulateTask(audit.task.getId(), readers, "look", approver);
		assertTrue(own.getStatus(), own.getMessage());
	}

	@Test
	void archiveRouteKeysAreAskedWithTheIndexConditions() {
		ArchiveController controller = new ArchiveController();
		// The conditions map the businessKey index field to "1"; the result's data lists the
		// archive routes that hold matching rows.
		CustomApiResult<Object> keys = controller.getArchiveRouteKeys("wf_hiprocinst",
				Collections.singletonMap("businessKey", "1"));
		assertTrue(keys.getStatus(), keys.getMessage());
		// no archive database is bound on this host: every record is in the live tables
		assertEquals(Collections.emptyList(), keys.getData());
		// Passing null conditions is rejected with CHECKERRORCODE instead of returning an empty
		// list.
		CustomApiResult<Object> missing = controller.getArchiveRouteKeys("wf_hiprocinst", null);
		assertEquals(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(), missing.getErrorCode());
	}

	@Test
	void updateWorkflowRoleCreatesTheRoleWithItsUsers() {
		// A generated number keeps each run's role apart from roles saved by earlier runs.
		String number = "r" + ID.genLongId();
		long user = ApiTestData.user(false);
		CustomApiResult<WorkflowRoleResult> result = new BasedataApiController()
				.updateWorkflowRole(Collections.singletonList(role(number, user)));
		assertTrue(result.getStatus(), result.getMessage());
		// Reads the saved role's id by its number; 0 stands for no row, which the next assertion
		// rejects.
		long roleId = DB.query(DBRoute.workflow, "select fid from t_wf_role where fnumber = ?", new Object[] {number},
				rs -> rs.next() ? rs.getLong(1) : 0L);
		assertTrue(roleId != 0L);
		// The entry row's user must be the one passed in; when no row exists, the query gives null
		// and the comparison fails.
		assertEquals(Long.valueOf(user), DB.query(DBRoute.workflow, "select fuser from t_wf_roleentry where fid = ?",
				new Object[] {roleId}, rs -> rs.next() ? rs.getLong(1) : null));
	}
}
