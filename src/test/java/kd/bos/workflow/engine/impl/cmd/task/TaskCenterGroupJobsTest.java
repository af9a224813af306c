/*
 * Tests to-do groups keyed by the biztraceno start variable. Tasks a and b share one trace number
 * and c has its own, so the to-handle group count rises by two. Handling a leaves b in its group,
 * so the count stays the same. Handling c, the last task of its group, lowers the count by one.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** To-do groups: tasks started with a business trace number share its group; the last handled task ends it. */
class TaskCenterGroupJobsTest {

	private final TaskService tasks = ProcessTestSupport.start().getTaskService();

	private TaskEntity startWithTrace(String key, String traceNo) {
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Map<String, Object> vars = new HashMap<>();
		// The trace number reaches the engine only as the biztraceno variable of the process
		// start.
		vars.put("biztraceno", traceNo);
		return ProcessTestSupport.firstTask(ProcessTestSupport.startProcess(key, bill, vars));
	}

	private void handle(TaskEntity task, long user) {
		tasks.complete(task.getId(), user, new HashMap<>());
		ProcessTestSupport.waitForJobs(task.getBusinessKey());
	}

	@Test
	void tasksOfOneTraceNumberShareAGroupThatTheLastHandledTaskEnds() {
		long user = ProcessTestSupport.newUser("grouped");
		String key = ProcessTestSupport.deploy(String.valueOf(user)).getKey();
		// Other data may already be in the database, so this count is kept as a baseline and every
		// later check compares against it.
		long before = tasks.getToHandelGroupByCount();
		// ID.genLongId makes each trace number unique, so groups from earlier runs are never
		// joined.
		String trace = "T" + ID.genLongId();
		TaskEntity a = startWithTrace(key, trace);
		TaskEntity b = startWithTrace(key, trace);
		TaskEntity c = startWithTrace(key, "T" + ID.genLongId());
		assertEquals(a.getGroupNumber(), b.getGroupNumber());
		assertNotEquals(a.getGroupNumber(), c.getGroupNumber());
		assertEquals(before + 2, (long) tasks.getToHandelGroupByCount());

		handle(a, user);
		assertEquals(before + 2, (long) tasks.getToHandelGroupByCount());
		handle(c, user);
		assertEquals(before + 1, (long) tasks.getToHandelGroupByCount());
	}
}
