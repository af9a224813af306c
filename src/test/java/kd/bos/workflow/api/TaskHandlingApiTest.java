/*
 * Drives the task-handling services of the open API on an audit started for a fresh approver. One
 * test completes the task, and another transfers it to a deputy who then comments on it and
 * completes it by business key. A third checks the refusals for a non-participant and for a
 * transfer to someone already taking part. The user logged in with EngineTestSupport.login is the
 * one acting, so the login switches before each actor's calls. Completions and transfers are
 * followed by waiting on the bill's jobs before the instance's first task is read, and the login
 * is reset after each test.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;

/** The task-handling services of the open API, on a started process. */
class TaskHandlingApiTest {

	@AfterEach
	void logout() {
		// Puts the default user back, so a test that fails while logged in as another user does
		// not affect the next test.
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	@Test
	void theApproverCompletesHisTaskAndTheProcessEnds() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));

		// CompleteTaskApiService acts for the logged-in user, who must be the task's participant.
		EngineTestSupport.login(String.valueOf(approver));
		Map<String, Object> params = new HashMap<>();
		params.put("taskId", audit.task.getId());
		params.put("decOptionNumber", "Consent");
		params.put("auditMessage", "agreed");
		ApiResult result = new CompleteTaskApiService().doCustomService(params);
		assertTrue(result.getSuccess(), result.getMessage());
		ProcessTestSupport.waitForJobs(audit.bill);
		// With the single approval given, no task is left on the instance.
		assertNull(ProcessTestSupport.firstTask(audit.instanceId));
	}

	@Test
	void aTransferredTaskIsCommentedAndCompletedByItsNewHandler() {
		long approver = ApiTestData.user(false);
		long deputy = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));

		EngineTestSupport.login(String.valueOf(approver));
		// This hands the task to the deputy with an opinion and without subscribing the
		// transferrer.
		assertSuccess(new TaskTransferApiService(), params("taskId", audit.task.getId(), "transfererId", deputy,
				"transferOpinion", "please take it", "transferSubscribe", false));
		// The transfer must be applied before the deputy logs in and acts on the task.
		ProcessTestSupport.waitForJobs(audit.bill);

		EngineTestSupport.login(String.valueOf(deputy));
		// The deputy comments on the same task id that was transferred.
		assertSuccess(new AddTaskCommentApiService(), params("userId", deputy, "taskId", audit.task.getId(),
				"resultNumber", "Consent", "auditMessage", "looked at it", "subactivityName", "audit 1"));
		// Completes by the bill's business key and node id audit1 rather than by task id.
		// checkUser is sent as the string "true".
		assertSuccess(new CompleteTaskByBusinessKeyApiService(), params("businessKey", audit.bill, "nodeId", "audit1",
				"decOptionNumber", "Consent", "auditMessage", "agreed", "checkUser", "true"));
		ProcessTestSupport.waitForJobs(audit.bill);
		// After the deputy's consent, no task remains.
		assertNull(ProcessTestSupport.firstTask(audit.instanceId));
	}

	@Test
	void onlyAParticipantHandlesTheTaskAndNeverHandsItToAParticipant() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));

		// Logs in as yet another new user, who takes no part in the task.
		EngineTestSupport.login(String.valueOf(ApiTestData.user(false)));
		assertFailure("userId不是任务参与人，无权审批任务。", new CompleteTaskApiService(),
				params("taskId", audit.task.getId(), "decOptionNumber", "Consent", "auditMessage", "agreed"));
		assertFailure("userId不是任务的参与人，不能转交任务。", new TaskTransferApiService(), params("taskId", audit.task.getId(),
				"transfererId", approver, "transferOpinion", "x", "transferSubscribe", false));

		EngineTestSupport.login(String.valueOf(approver));
		// The approver is already a participant, so a transfer to himself is refused even though
		// he may handle the task.
		assertFailure("该人员已经为任务的参与人，不可以“转交”给此人。", new TaskTransferApiService(), params("taskId",
				audit.task.getId(), "transfererId", approver, "transferOpinion", "x", "transferSubscribe", false));
		// After the three refusals the instance's first task is still the original task.
		assertEquals(audit.task.getId(), ProcessTestSupport.firstTask(audit.instanceId).getId());
	}

	/**
	 * The call must fail, and the message need only contain the expected text, so extra wording
	 * around it is allowed.
	 */
	private static void assertFailure(String message, AbstractWorkflowApiService service, Map<String, Object> params) {
		ApiResult result = service.doCustomService(params);
		assertFalse(result.getSuccess());
		assertTrue(result.getMessage() != null && result.getMessage().contains(message),
				service.getClass().getSimpleName() + ": " + result.getMessage());
	}

	/**
	 * Pairs alternating arguments into a map, as in params("taskId", 7, "type", "pc") giving
	 * {taskId=7, type=pc}; keys must be Strings and an odd count fails on the missing value.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * The failure text carries the service's class name and its message, to show which call
	 * failed.
	 */
	private static void assertSuccess(AbstractWorkflowApiService service, Map<String, Object> params) {
		ApiResult result = service.doCustomService(params);
		assertTrue(result.getSuccess(), service.getClass().getSimpleName() + ": " + result.getMessage());
	}
}
