/*
 * Checks that the workflow open-API services refuse bad calls before doing any work. Each test
 * builds a parameter map, calls doCustomService on a new service and asserts that the ApiResult
 * fails with an exact message. The engine is started once for the class with the seeded user
 * logged in. The permission test switches this thread's request context to users made by
 * ApiTestData and restores the seeded login afterwards, because the context belongs to the thread
 * and the other tests rely on it.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/** A call with a required parameter missing, or given in the wrong form, answers with the error the service names. */
class ApiParameterChecksTest {

	private static final String PARAMS_ERROR = "参数错误，请检查。";
	private static final String FORMAT_ERROR = "参数格式错误，请检查。";

	/**
	 * Runs once for the class; EngineTestSupport.start also logs in USER_ID, so every test begins
	 * as that user unless it changes the login.
	 */
	@BeforeAll
	static void start() {
		EngineTestSupport.start();
	}

	/**
	 * Arguments alternate key and value, so params("taskId", 1L) gives {taskId=1}. An odd count
	 * throws at keyValues[i + 1], a non-String key throws ClassCastException, and a repeated key
	 * keeps its last value.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static void assertFails(String message, AbstractWorkflowApiService service, Map<String, Object> params) {
		ApiResult result = service.doCustomService(params);
		// The service's simple class name is the assertion message, so a failure names the service
		// that answered wrongly.
		assertFalse(result.getSuccess(), service.getClass().getSimpleName());
		assertEquals(message, result.getMessage(), service.getClass().getSimpleName());
	}

	@Test
	void aMissingRequiredParameterAnswersTheParameterError() {
		// Each map leaves out a parameter the service requires while supplying the others, so the
		// failure can only come from the missing one.
		assertFails(PARAMS_ERROR, new CompleteTaskApiService(), params("decOptionNumber", "Consent", "auditMessage", "ok"));
		assertFails(PARAMS_ERROR, new CompleteTaskByBusinessKeyApiService(), params());
		assertFails(PARAMS_ERROR, new TaskTransferApiService(), params("taskId", 1L, "transfererId", 2L, "transferOpinion", "x"));
		assertFails(PARAMS_ERROR, new TaskCoorinateApiService(), params());
		assertFails(PARAMS_ERROR, new TaskCoordinateReplyApiService(), params());
		assertFails(PARAMS_ERROR, new TaskCoordinateRequestWithdrawApiService(), params());
		assertFails(PARAMS_ERROR, new AssignNextParticipantApiService(), params());
		assertFails(PARAMS_ERROR, new UpdataTaskInfoAndParticipantApiService(), params());
		assertFails(PARAMS_ERROR, new GetTaskCountApiService(), params("userId", "1"));
		assertFails(PARAMS_ERROR, new GetToHandleTasksApiService(), params());
		assertFails(PARAMS_ERROR, new GetHandledTasksApiService(), params());
		assertFails(PARAMS_ERROR, new GetApplyTasksApiService(), params());
		assertFails(PARAMS_ERROR, new GetApprovalRecordApiService(), params());
		assertFails(PARAMS_ERROR, new GetApprovalRecordInclCoordinateApiService(), params());
		assertFails(PARAMS_ERROR, new GetCommentsByTaskIdApiService(), params());
		assertFails(PARAMS_ERROR, new GetRejectNodesApiService(), params());
		assertFails(PARAMS_ERROR, new GetNextUseableUserAndScopeApiService(), params());
		assertFails(PARAMS_ERROR, new GetAuditAllowModifiedFieldsApiService(), params());
		assertFails(PARAMS_ERROR, new GetWorkflowMultiLanguageWordsApiService(), params());
		assertFails(PARAMS_ERROR, new GetWorkflowMultiLanguageIdsApiService(), params());
		assertFails(PARAMS_ERROR, new ApplyWorkflowMultiLanguageWordsApiService(), params("processId", 1L, "lang", "zh_CN"));
		assertFails(PARAMS_ERROR, new MakeWorkflowMultiLanguagePackageApiService(), params("processId", 1L, "mulLangInfo", "x"));
		// These three services answer with their own wording instead of the shared message, so
		// each is matched exactly.
		assertFails("缺少taskId参数。", new GetApprovalDecisionOptionsApiService(), params());
		assertFails("参数“processInstanceID”不能为空。", new TaskRemindersApiService(), params());
		assertFails("参数“userId”为空，请检查。", new TaskCirculateApiService(), params("taskId", 1L));
	}

	@Test
	void aCallerWithoutTheRightIsRefused() {
		// user(false) inserts a non-admin user, and login clears the thread-locals and sets the
		// context to that user's id.
		EngineTestSupport.login(String.valueOf(ApiTestData.user(false)));
		try {
			// Each service gets an empty map, so a permission-denied answer shows that the rights
			// check runs before the parameter check; both the code and the description are
			// compared.
			assertDenied(new TriggerEventApiService());
			assertDenied(new ExistProcDefByEntityNumberApiService());
			assertDenied(new GetPreComputorRecordApiService());
			assertDenied(new AddSignByAdminApiService());
			assertDenied(new AddSignClearByAdminApiService());
			// asking for another user's tasks needs the query right on them
			String other = String.valueOf(ApiTestData.user(false));
			assertFails("请检查当前调用人是否具备“待办任务”的“查询”权限，或是否属于用户授权的组织。", new GetToHandleTasksApiService(),
					params("start", 0, "limit", 10, "userId", other));
			assertFails("请检查当前调用人是否具备“待办任务”的“查询”权限，或是否属于用户授权的组织。", new GetTaskCountApiService(),
					params("type", "toHandle", "userId", other));
			// an administrator passes on to the parameter check
			EngineTestSupport.login(String.valueOf(ApiTestData.user(true)));
			// Logged in as an administrator, the same service gets past the rights check and fails
			// only on its missing parameters.
			assertFails(PARAMS_ERROR, new TriggerEventApiService(), params("eventNumber", "evt"));
		} finally {
			// Runs even when an assertion throws, so a later test on this thread still runs as the
			// seeded user.
			EngineTestSupport.login(EngineTestSupport.USER_ID);
		}
	}

	private static void assertDenied(AbstractWorkflowApiService service) {
		ApiResult result = service.doCustomService(params());
		assertFalse(result.getSuccess());
		assertEquals(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(), result.getMessage(), service.getClass().getSimpleName());
		assertEquals(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), result.getErrorCode(), service.getClass().getSimpleName());
	}

	@Test
	void aParameterInTheWrongFormAnswersTheFormatError() {
		// taskId is present but "12a" cannot be parsed as a number, and every other required
		// parameter is given, so only the format check can fail.
		assertFails(FORMAT_ERROR, new CompleteTaskApiService(),
				params("decOptionNumber", "Consent", "auditMessage", "ok", "taskId", "12a"));
		assertFails(FORMAT_ERROR, new GetWorkflowMultiLanguageWordsApiService(), params("resourceId", "12a"));
		assertFails(FORMAT_ERROR, new TaskTransferApiService(),
				params("taskId", "x", "transfererId", 2L, "transferOpinion", "x", "transferSubscribe", true));
		assertFails("参数“processInstanceID”必须是Long类型。", new TaskRemindersApiService(), params("processInstanceId", "abc"));
	}
}
