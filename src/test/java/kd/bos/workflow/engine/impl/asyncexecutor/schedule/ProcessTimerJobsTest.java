/*
 * startWithDueTimer builds a model whose audit1 task has a one-hour boundary timer leading to the
 * task late. It starts the model and backdates the instance's timer a minute so it is due at once;
 * movedToLate checks the outcome. AcquireAsyncJobsDueTaskTest reuses both helpers. The first test
 * runs the timer acquire task once and waits for late and for the timer row to vanish. The second
 * locks the older of two due timers for an hour and asks for a page of one, expecting the unlocked
 * one.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

class ProcessTimerJobsTest {

	/**
	 * Starts, for the bill, a process whose user task audit1 has a one-hour boundary timer leading to the
	 * task "late"; returns the process instance once it waits at audit1 with its timer due a minute ago.
	 */
	static Long startWithDueTimer(ProcessEngineConfigurationImpl cfg, String bill) {
		// The base model is expected to contain audit1 and an end shape, which the lines below
		// attach to.
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.model(key, EngineTestSupport.USER_ID);
		JSONObject timer = ProcessTestSupport.shape("timer1", "BoundaryTimerEvent", "timer");
		// PT1H is an ISO-8601 duration of one hour, too long to wait for, so the due date is moved
		// below.
		timer.getJSONObject("properties").put("timeDuration", "PT1H");
		root.getJSONArray("childShapes").add(timer);
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("late", "late", EngineTestSupport.USER_ID));
		// The loop finds audit1 and adds timer1 to its outgoing list, attaching the boundary timer
		// to the task.
		for (int i = 0; i < root.getJSONArray("childShapes").size(); i++) {
			JSONObject s = root.getJSONArray("childShapes").getJSONObject(i);
			if ("audit1".equals(s.getString("resourceId"))) {
				JSONObject out = new JSONObject();
				out.put("resourceId", "timer1");
				s.getJSONArray("outgoing").add(out);
			}
		}
		ProcessTestSupport.flow(root, "timer1_late", "timer1", "late", null);
		// Flows go from timer1 to late and from late to end.
		ProcessTestSupport.flow(root, "late_end", "late", "end", null);
		ProcessDefinition def = ProcessTestSupport.deploy(root);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), bill, new HashMap<>());
		assertEquals("audit1", ProcessTestSupport.firstTask(pi).getTaskDefinitionKey());
		// Each timer of the instance gets a due date one minute back and is updated in a single
		// command.
		List<TimerJobEntity> timers = cfg.getCommandExecutor().execute(ctx -> {
			List<TimerJobEntity> jobs = ctx.getTimerJobEntityManager().findJobsByProcessInstanceId(pi);
			for (TimerJobEntity job : jobs) {
				job.setDuedate(new Date(System.currentTimeMillis() - 60_000L));
				ctx.getTimerJobEntityManager().update(job);
			}
			return jobs;
		});
		// Exactly one timer is expected: the boundary timer on audit1.
		assertEquals(1, timers.size());
		return pi;
	}

	/** True once the process waits at the task "late" only. */
	static boolean movedToLate(Long pi) {
		List<TaskEntity> open = ProcessTestSupport.tasks(pi);
		// True only for exactly one open task whose key is late; while audit1 is open as well, it
		// is false.
		return open.size() == 1 && "late".equals(open.get(0).getTaskDefinitionKey());
	}

	@Test
	void boundaryTimerOnUserTaskFiresWhenDueAndMovesTheInstance() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = startWithDueTimer(cfg, bill);

		// One run of the timer acquire task with null parameters.
		new AcquireTimerJobsTask().execute(RequestContext.get(), null);

		assertTrue(JobTestSupport.await(() -> movedToLate(pi)));
		// Once the timer has fired, no wf_timerjob row remains for the instance.
		assertFalse(QueryServiceHelper.exists("wf_timerjob", new QFilter[] { new QFilter("processInstanceId", "=", pi) }));
	}

	/** A poll whose oldest due timers are still locked by another executor takes the unlocked due timer behind them. */
	@Test
	void dueTimerBehindALockedOneIsAcquired() {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		Long locked = startWithDueTimer(cfg, ProcessTestSupport.newBill(BigDecimal.ONE));
		Long free = startWithDueTimer(cfg, ProcessTestSupport.newBill(BigDecimal.ONE));
		Long freeTimer = cfg.getCommandExecutor().execute(ctx -> {
			TimerJobEntity first = ctx.getTimerJobEntityManager().findJobsByProcessInstanceId(locked).get(0);
			// Due dates of 1000 ms and 2000 ms after the epoch put both timers long past due, with
			// the locked one first.
			first.setDuedate(new Date(1_000L));
			// A lock expiry 3,600,000 ms, one hour, after now keeps the older timer locked.
			first.setLockExpirationTime(new Date(System.currentTimeMillis() + 3_600_000L));
			ctx.getTimerJobEntityManager().update(first);
			TimerJobEntity second = ctx.getTimerJobEntityManager().findJobsByProcessInstanceId(free).get(0);
			second.setDuedate(new Date(2_000L));
			ctx.getTimerJobEntityManager().update(second);
			return second.getId();
		});

		// Page(0, 1) asks for one row from offset 0, so only a query that skips the locked timer
		// can return the free one.
		List<TimerJobEntity> acquired = cfg.getCommandExecutor()
				.execute(ctx -> ctx.getTimerJobEntityManager().findTimerJobsToExecute(new Page(0, 1)));

		assertEquals(1, acquired.size());
		assertEquals(freeTimer, acquired.get(0).getId());
	}
}
