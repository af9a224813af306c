/*
 * Deploys a process in which a fork sends control to two user tasks that a parallel join gathers
 * before the end event, then drives it through the task and history services and reads the
 * workflow tables directly. Each test builds its own definition with deployForkJoin, starts an
 * instance on a new bill and expects exactly two open tasks. The first test completes the tasks
 * one at a time, checking after each the number of history rows for the end activity and the
 * instance's end time. The second suspends both tasks in one call and counts the duration-detail
 * rows kept for each task id.
 */
package kd.bos.workflow.engine.impl.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/** A fork with two branches meets again at a join that waits for both. */
class ParallelJoinTest {

	/**
	 * If the join let the first arrival through, the checks after the first completion would fail.
	 * If it passed every arrival, the final count would be 2 instead of 1.
	 */
	@Test
	void theJoinWaitsForBothBranchesAndTheEndIsReachedOnce() {
		String key = deployForkJoin();
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(key, bill, new HashMap<>());
		List<TaskEntity> tasks = ProcessTestSupport.tasks(pi);
		assertEquals(2, tasks.size());

		// Tasks are taken by list position, so the test does not depend on which branch is listed
		// first. User 1 is the assignee set in deployForkJoin, and the bill's jobs are awaited
		// before each read of the tables.
		wf.getTaskService().complete(tasks.get(0).getId(), 1L, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		assertEquals(0, ends(pi));
		assertNull(wf.getHistoryService().getHistoricProcessInstance(pi).getEndTime());

		wf.getTaskService().complete(tasks.get(1).getId(), 1L, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		assertEquals(1, ends(pi));
		assertNotNull(wf.getHistoryService().getHistoricProcessInstance(pi).getEndTime());
	}

	/**
	 * Both task ids go into one suspendTaskById call, and each task must then have exactly one
	 * t_wf_durationdetail row. A suspension recorded only for the first id, or recorded twice,
	 * fails.
	 */
	@Test
	void suspendingTheTaskOfEitherBranchRecordsItsSuspension() {
		String key = deployForkJoin();
		WorkflowService wf = ProcessTestSupport.start();
		Long pi = ProcessTestSupport.startProcess(key, ProcessTestSupport.newBill(BigDecimal.ONE), new HashMap<>());
		List<TaskEntity> tasks = ProcessTestSupport.tasks(pi);
		assertEquals(2, tasks.size());

		Long a = tasks.get(0).getId();
		Long b = tasks.get(1).getId();
		assertEquals(Boolean.TRUE, wf.getTaskService().suspendTaskById(Arrays.asList(a, b), 1L, new LocaleString("wait"), true).get("success"));
		assertEquals(1, suspensions(a));
		assertEquals(1, suspensions(b));
	}

	/** Deploys start → fork → user tasks a and b (user 1) → join → end; returns the process key. */
	private static String deployForkJoin() {
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		JSONArray shapes = root.getJSONArray("childShapes");
		JSONObject fork = ProcessTestSupport.shape("fork", "ParallelGateway", "fork");
		// Fork and join use the same ParallelGateway stencil. The fork/outSet and join/inSet
		// properties set here are the only difference between the two shapes.
		fork.getJSONObject("properties").put("fork", true);
		fork.getJSONObject("properties").put("outSet", "leavewhenallmeet");
		JSONObject join = ProcessTestSupport.shape("join", "ParallelGateway", "join");
		join.getJSONObject("properties").put("join", true);
		join.getJSONObject("properties").put("inSet", "enterwhenallarrive");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		shapes.add(fork);
		shapes.add(ProcessTestSupport.userTask("a", "a", "1"));
		shapes.add(ProcessTestSupport.userTask("b", "b", "1"));
		shapes.add(join);
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		// Flows f1 and f2 both leave the fork, which is what gives the started instance two open
		// tasks. Every flow passes null as its last argument.
		ProcessTestSupport.flow(root, "f0", "start", "fork", null);
		ProcessTestSupport.flow(root, "f1", "fork", "a", null);
		ProcessTestSupport.flow(root, "f2", "fork", "b", null);
		ProcessTestSupport.flow(root, "f3", "a", "join", null);
		ProcessTestSupport.flow(root, "f4", "b", "join", null);
		ProcessTestSupport.flow(root, "f5", "join", "end", null);
		ProcessTestSupport.deploy(root);
		return key;
	}

	/**
	 * Keyed by task id only. An empty result set yields 0.
	 */
	private static int suspensions(Long taskId) {
		return DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_durationdetail WHERE ftaskid = ?",
				new Object[] { taskId }, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	/**
	 * Matches the activity id 'end', which is the resource id given to the end event in
	 * deployForkJoin. COUNT(*) returns a row even when nothing matches, so the 0 fallback covers
	 * only an empty result set.
	 */
	private static int ends(Long pi) {
		return DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_hiactinst WHERE fprocinstid = ? AND factid = 'end'",
				new Object[] { pi }, rs -> rs.next() ? rs.getInt(1) : 0);
	}
}
