/*
 * Tests the instance event log read through the log ORM by business key. log fetches the rows of a
 * bill, and typesOfTask reduces the rows of one task to their TASK_ tokens, checking each is at
 * audit1. The tests check what a start, a completion and a transfer write. They also check that
 * deleting an instance's data removes its rows.
 */
package kd.bos.workflow.engine.impl.event.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/** The event log of an instance (wf_eventlogentryes, read as the engine reads it through the log ORM). */
class EventLogJobsTest {

	private final WorkflowService service = ProcessTestSupport.start();

	private static List<DynamicObject> log(String businessKey) {
		// Reads at most 1000 rows from offset 0, filtered on the bill's business key.
		return new ArrayList<>(LogORM.create().query("wf_eventlogentryes",
				"id,type,processInstanceId,taskId,elementId,businessKey,userId,logdata_tag",
				new QFilter[] { new QFilter("businesskey", "=", businessKey) }, 0, 1000));
	}

	private static List<String> typesOfTask(List<DynamicObject> rows, Long taskId) {
		List<String> types = new ArrayList<>();
		for (DynamicObject row : rows) {
			if (taskId.equals(row.getLong("taskId"))) {
				// Every row of this task must come from node audit1.
				assertEquals("audit1", row.getString("elementId"));
				// Keeps only the bracketed TASK_ token, so a type holding "[TASK_CREATED]" gives
				// "TASK_CREATED". A type without such a token is kept whole, since replaceAll
				// leaves it unchanged.
				types.add(row.getString("type").replaceAll(".*\\[(TASK_[A-Z]+)\\].*", "$1"));
			}
		}
		return types;
	}

	@Test
	void aStartAndATaskCompletionWriteTheInstancesEventLog() {
		long user = ProcessTestSupport.newUser("logged");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(String.valueOf(user)).getKey(), bill, null);
		TaskEntity task = ProcessTestSupport.firstTask(pi);

		List<DynamicObject> started = log(bill);
		// The start row has taskId 0, and its log data holds the instance id as "id":.
		assertTrue(started.stream().anyMatch(r -> r.getLong("taskId") == 0L
				&& r.getString("logdata_tag").contains("\"id\":" + pi)), "process start logged");
		assertEquals(Arrays.asList("TASK_CREATED"), typesOfTask(started, task.getId()));

		service.getTaskService().complete(task.getId(), user, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);

		List<DynamicObject> done = log(bill);
		assertEquals(Arrays.asList("TASK_CREATED", "TASK_COMPLETED"), typesOfTask(done, task.getId()));
		// Completing the only task ends the instance, so an "end" element row appears. Every row
		// must belong to this instance.
		assertTrue(done.stream().anyMatch(r -> "end".equals(r.getString("elementId"))));
		assertTrue(done.stream().allMatch(r -> pi.equals(r.getLong("processInstanceId"))));
	}

	@Test
	void deletingAnInstancesDataDeletesItsEventLog() {
		long user = ProcessTestSupport.newUser("logged");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(String.valueOf(user)).getKey(), bill, null);
		assertTrue(!log(bill).isEmpty());

		service.getRuntimeService().deleteAllByProcessInstanceId(pi);
		// The check is that no row of the instance remains, not that the business key has no rows.
		assertTrue(log(bill).stream().noneMatch(r -> pi.equals(r.getLong("processInstanceId"))));
	}

	@Test
	void aTransferIsLoggedWithItsOwnerAndReceiver() {
		long owner = ProcessTestSupport.newUser("owner");
		long receiver = ProcessTestSupport.newUser("receiver");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(String.valueOf(owner)).getKey(), bill, null);
		Long task = ProcessTestSupport.firstTask(pi).getId();

		service.getTaskService().taskTransfer(task, receiver, new LocaleString("over to you"), Boolean.FALSE, owner, Boolean.FALSE);
		ProcessTestSupport.waitForJobs(bill);

		List<DynamicObject> transfers = new ArrayList<>();
		for (DynamicObject row : log(bill)) {
			// Picks out rows whose type contains "[TASK_TRANSFER][" followed by the task id and
			// "]". Exactly one is expected.
			if (row.getString("type").contains("[TASK_TRANSFER][" + task + "]")) {
				transfers.add(row);
			}
		}
		assertEquals(1, transfers.size());
		String data = transfers.get(0).getString("logdata_tag");
		// The log data must name the receiver as assigneeid and the owner as ownerId. The data
		// itself is the failure message.
		assertTrue(data.contains("\"assigneeid\":" + receiver) && data.contains("\"ownerId\":" + owner), data);
		assertEquals("audit1", transfers.get(0).getString("elementId"));
	}
}
