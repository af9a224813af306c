/*
 * Starts an audit for a fresh approver, logs in as that approver, and calls the open API's query
 * services through doCustomService, checking what each returns. A second test sends a task id that
 * does not exist, or a value the services refuse, and compares each service's failure message. The
 * helpers share one pattern. params builds the request from alternating key-value arguments, data
 * asserts success before unwrapping the result, and assertFailure compares the message. The login
 * is process-wide state, so it is set before the queries and reset after each test.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;

/** The query services of the open API, asked by the approver of a running process. */
class QueryApiTest {

	@AfterEach
	void logout() {
		// Restores the default user so that later tests do not run as the approver logged in here.
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	@Test
	void theApproverSeesHisTaskItsDecisionsAndTheRecordOfTheBill() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));
		// The to-handle and count queries answer for the logged-in user, so the login must precede
		// them.
		EngineTestSupport.login(String.valueOf(approver));

		// This asks for the first page of up to 10 tasks. The new approver holds only the one task
		// started above, so the page has exactly one row, and its id is that task's.
		Collection<?> toHandle = (Collection<?>) data(new GetToHandleTasksApiService(), params("start", 0, "limit", 10));
		assertEquals(1, toHandle.size());
		assertEquals(audit.task.getId(), ((DynamicObject) toHandle.iterator().next()).getLong("id"));
		assertEquals(1, ((Number) data(new GetTaskCountApiService(), params("type", "toHandle"))).intValue());

		@SuppressWarnings("unchecked")
		List<WFDecisionOption> options = (List<WFDecisionOption>) data(new GetApprovalDecisionOptionsApiService(),
				params("taskId", audit.task.getId()));
		// Joining the numbers checks both the set of decision options and their order: Consent
		// first, then Reject.
		assertEquals("Consent,Reject", options.stream().map(WFDecisionOption::getNumber).collect(Collectors.joining(",")));

		// The approval record is looked up by the bill's business key, and any non-empty result
		// passes.
		assertTrue(!((Collection<?>) data(new GetApprovalRecordApiService(), params("businessKey", audit.bill))).isEmpty());
	}

	@Test
	void anUnknownTaskOrAnIllegalValueIsAnsweredBeforeTheEngineIsAsked() {
		// A freshly generated id that no task carries, so every service below must report the task
		// as missing.
		Long unknown = kd.bos.id.ID.genLongId();
		String notFound = "任务不存在，请检查“taskId”是否正确。";
		assertFailure(notFound, new GetCommentsByTaskIdApiService(), params("taskId", unknown));
		assertFailure(notFound, new GetRejectNodesApiService(), params("taskId", unknown, "decisionOptionNumber", "Reject"));
		assertFailure(notFound, new GetNextUseableUserAndScopeApiService(), params("taskId", unknown, "auditNumber", "Consent"));
		assertFailure(notFound, new GetAuditAllowModifiedFieldsApiService(), params("taskId", unknown, "type", "pc"));
		// With type "pc" the request reaches the not-found message, while "tablet" is refused with
		// a parameter message, so the type value is checked on its own.
		assertFailure("参数错误，请检查。", new GetAuditAllowModifiedFieldsApiService(), params("taskId", unknown, "type", "tablet"));
		// The decision number "Con sent!" contains a space and punctuation and is refused for its
		// format.
		assertFailure("参数格式错误，请检查。", new GetNextUseableUserAndScopeApiService(),
				params("taskId", unknown, "auditNumber", "Con sent!"));
	}

	/**
	 * The whole message must match exactly, and the service's class name labels a failing
	 * assertion.
	 */
	private static void assertFailure(String message, AbstractWorkflowApiService service, Map<String, Object> params) {
		ApiResult result = service.doCustomService(params);
		assertEquals(message, result.getMessage(), service.getClass().getSimpleName());
	}

	/**
	 * Keys sit at even positions and must be Strings, and a repeated key keeps its last value. For
	 * example, params("taskId", 5, "type", "pc") gives {taskId=5, type=pc}. An odd argument count
	 * fails with an index error.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Success is asserted first, with the service name and message in the failure text, so callers
	 * can cast the data directly.
	 */
	private static Object data(AbstractWorkflowApiService service, Map<String, Object> params) {
		ApiResult result = service.doCustomService(params);
		assertTrue(result.getSuccess(), service.getClass().getSimpleName() + ": " + result.getMessage());
		return result.getData();
	}
}
