/*
 * Tests the collaboration actions on a task through TaskService: circulate, coordinate request and
 * reply, and remind. Each test starts a process, either from a one-node model or with
 * AuditFlowData. It then calls one action and checks the result by counting rows in the workflow
 * tables with count. tasks() starts the engine on each call and returns its task service.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** Circulate, coordinate and reply, remind. */
class TaskCollaborationTest {

	@Test
	void circulateLogsTheTaskForTheReader() {
		long approver = ProcessTestSupport.newUser("approver");
		long reader = ProcessTestSupport.newUser("reader");
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), String.valueOf(approver));
		// Adds an empty circulateModel to the user task's properties before the process is
		// deployed.
		userTaskProps(model).put("circulateModel", new JSONObject());
		Long pi = startProcess(model);
		Long taskId = ProcessTestSupport.firstTask(pi).getId();

		Map<String, Object> result = tasks().taskCirculation(taskId, Collections.singletonList(reader),
				new LocaleString("please read"), approver);

		// The result map is the failure message, so a failed call shows its contents.
		assertEquals(Boolean.TRUE, result.get("issuccess"), String.valueOf(result));
		assertEquals(1, count("select count(*) from t_wf_taskhandlelog where ftaskid=? and fassigneeid=? and ftype=?",
				taskId, reader, "circulation"));
	}

	@Test
	void coordinateRequestThenTheCoordinatorReplies() {
		AuditFlowData flow = new AuditFlowData(1);
		long helper = ProcessTestSupport.newUser("coordinator");
		Long taskId = flow.task().getId();

		tasks().taskCoordinateRequest(taskId, Boolean.FALSE, Collections.singletonList(helper),
				new LocaleString("your view?"), flow.approvers[0], Boolean.TRUE);
		// Waits for the bill's jobs before the participant row is counted.
		ProcessTestSupport.waitForJobs(flow.bill);
		String open = "select count(*) from t_wf_participant where ftaskid=? and fuserid=? and ftype='coordinate'";
		// One open coordinate participant row for the helper after the request.
		assertEquals(1, count(open, taskId, helper));

		tasks().taskCoordinateReply(taskId, new LocaleString("looks fine"), new HashMap<>(), helper);

		// The reply removes the helper's open coordinate row and stores the reply as a comment by
		// the helper.
		assertEquals(0, count(open, taskId, helper));
		assertEquals(1, count("select count(*) from t_wf_hicomment where ftaskid=? and fuserid=?", taskId, helper));
	}

	@Test
	void aPublicCoordinateRequestIsStoredAsPublic() {
		AuditFlowData flow = new AuditFlowData(1);
		long helper = ProcessTestSupport.newUser("coordinator");
		Long taskId = flow.task().getId();

		tasks().taskCoordinateRequest(taskId, Boolean.FALSE, Collections.singletonList(helper),
				new LocaleString("your view?"), flow.approvers[0], Boolean.TRUE);

		// The request passes TRUE as its last argument, and the participant row is stored with
		// fispublic '1'.
		assertEquals(1, count("select count(*) from t_wf_participant where ftaskid=? and fuserid=? and ftype='coordinate' and fispublic='1'",
				taskId, helper));
	}

	@Test
	void remindSendsToTheHandlerAndLogsIt() {
		AuditFlowData flow = new AuditFlowData(1);
		TaskEntity task = flow.task();

		// A remind of type TYPESUBMIT for the task's id, checked through the showMsg entry and one
		// reminders row in the operation log.
		Map<String, Object> result = tasks().taskReminders(flow.instanceId, new LocaleString("hurry"),
				TaskRemindersCmd.TYPESUBMIT, task.getId());

		assertNotNull(result.get("showMsg"), String.valueOf(result));
		assertEquals(1, count("select count(*) from t_wf_operationlog where fprocinstid=? and ftype='reminders'", flow.instanceId));
	}

	private static TaskService tasks() {
		return ProcessTestSupport.start().getTaskService();
	}

	private static Long startProcess(JSONObject model) {
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		return ProcessTestSupport.startProcess(ProcessTestSupport.deploy(model).getKey(), bill, new HashMap<>());
	}

	/** The properties of the (single) user task of the model. */
	private static JSONObject userTaskProps(JSONObject model) {
		// Returns the properties of the first shape whose stencil id is UserTask, and throws
		// IllegalStateException if the model has none.
		for (Object o : model.getJSONArray("childShapes")) {
			JSONObject shape = (JSONObject) o;
			if ("UserTask".equals(shape.getJSONObject("stencil").getString("id"))) {
				return shape.getJSONObject("properties");
			}
		}
		throw new IllegalStateException("no user task");
	}

	private static int count(String sql, Object... params) {
		// Reads the first column of the first row; the result of rs.next() is not checked, and a
		// count query always returns one row.
		return DB.query(DBRoute.of("wf"), sql, params, rs -> {
			rs.next();
			return rs.getInt(1);
		});
	}
}
