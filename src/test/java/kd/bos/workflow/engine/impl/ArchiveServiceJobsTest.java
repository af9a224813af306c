/*
 * Completes an audit task for a fresh approver through the task service with audit variables, and
 * waits for the bill's jobs. It then reads the task's comments through
 * GetCommentsByTaskIdApiService while logged in as the approver. The test expects exactly one
 * comment, written by the approver, whose message contains the audit message.
 */
package kd.bos.workflow.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.ApiTestData;
import kd.bos.workflow.api.GetCommentsByTaskIdApiService;

/** The comments of a handled task, read through the API after it injects the archive route (none is bound, so from the live tables). */
class ArchiveServiceJobsTest {

	@AfterEach
	void logout() {
		// Resets the login so later tests do not run as the approver.
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	@Test
	void theCommentsOfAHandledTaskAreReadAfterTheArchiveRouteIsInjected() {
		long approver = ApiTestData.user(false);
		ApiTestData.Audit audit = ApiTestData.startAudit(String.valueOf(approver));
		Map<String, Object> vars = new HashMap<>();
		// These audit variables are what the completion turns into the task's comment.
		vars.put("auditNumber", "Consent");
		vars.put("auditName", "Consent");
		vars.put("auditType", "approve");
		vars.put("auditMessage", "archived or not");
		// The task service completes as the approver's id directly, so no login is needed for this
		// step.
		ProcessTestSupport.start().getTaskService().complete(audit.task.getId(), approver, vars);
		ProcessTestSupport.waitForJobs(audit.bill);

		// The comment query answers for the logged-in user, so the login must come after the
		// completion and before the call.
		EngineTestSupport.login(String.valueOf(approver));
		ApiResult result = new GetCommentsByTaskIdApiService().doCustomService(
				Collections.singletonMap("taskId", (Object) audit.task.getId()));
		assertTrue(result.getSuccess(), result.getMessage());
		DynamicObjectCollection comments = (DynamicObjectCollection) result.getData();
		// The single completion leaves exactly one comment.
		assertEquals(1, comments.size());
		DynamicObject comment = comments.get(0);
		assertEquals(Long.valueOf(approver), comment.getLong("userid"));
		// The message is read through String.valueOf, and only containment is checked.
		assertTrue(String.valueOf(comment.get("message")).contains("archived or not"), String.valueOf(comment));
	}
}
