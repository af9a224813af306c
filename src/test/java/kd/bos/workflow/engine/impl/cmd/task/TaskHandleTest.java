/*
 * Drives single-process approval flows through ProcessTestSupport and checks what the task service
 * does with their task: transfer, batch transfer, withdrawing a transfer, completing, abandoning
 * and building a custom handle context. Each test starts the engine, creates a bill and starts a
 * process on a newly deployed definition. It then calls the TaskService and waits for the bill's
 * jobs before reading participant records or the first open task. Participants are read back as
 * HistoricIdentityLinkEntity user ids through getParticipantInfoByTaskIds, so the assertions look
 * at who holds the task rather than at the task row itself.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;

/** Handling a task. */
class TaskHandleTest {

	@Test
	void transferHandsTheTaskToTheOtherUser() {
		WorkflowService wf = ProcessTestSupport.start();
		long to = ProcessTestSupport.newUser("transferee");
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), bill, new HashMap<>());
		TaskEntity task = ProcessTestSupport.firstTask(pi);

		// Transfers from user 1, whom the model built by deploy("1") makes a participant, to the
		// new user; the FALSE flags and 1L sender are passed the same way in every single transfer
		// of this class.
		wf.getTaskService().taskTransfer(task.getId(), to, new LocaleString("please"), Boolean.FALSE, 1L, Boolean.FALSE);
		// Waits for the async jobs queued for this bill, so the participant records read next
		// already reflect the transfer.
		ProcessTestSupport.waitForJobs(bill);

		List<Long> users = wf.getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId())).stream()
				.map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
		// The transferee must now be a participant and user 1 no longer one; the list is the
		// failure message, so a failure shows who holds the task.
		assertTrue(users.contains(to), users.toString());
		assertFalse(users.contains(1L), users.toString());
		// A transfer reassigns the same task instead of creating a new one, so the first open task
		// keeps its id.
		assertEquals(task.getId(), ProcessTestSupport.firstTask(pi).getId());
	}

	@Test
	void aTransferRefusedInAJobLeavesLaterTransfersOfTheTaskToRun() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		long first = ProcessTestSupport.newUser("transferee");
		long second = ProcessTestSupport.newUser("transferee");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());
		Long taskId = ProcessTestSupport.firstTask(pi).getId();
		// The first transfer, from user 1 to first, runs outside any job.
		tasks.taskTransfer(taskId, first, new LocaleString("please"), Boolean.FALSE, 1L, Boolean.FALSE);

		// getOrCreate sets up the trace holder that get() returns below; clearing it in finally,
		// even if the transfer throws, keeps it from reaching the transfer to second.
		WfTraceType.getOrCreate().getEmptyJobInfo(); // the same hand-over again, run in a job
		try {
			// Repeats the transfer to first, which is already done; the test expects it to be
			// refused without blocking the next transfer of the task.
			tasks.taskTransfer(taskId, first, new LocaleString("please"), Boolean.FALSE, 1L, Boolean.FALSE);
		} finally {
			WfTraceType.get().clear();
		}
		// first, now the holder, passes the task on to second; this is the transfer that must
		// still go through.
		tasks.taskTransfer(taskId, second, new LocaleString("please"), Boolean.FALSE, first, Boolean.FALSE);
		ProcessTestSupport.waitForJobs(bill);

		List<Long> users = tasks.getParticipantInfoByTaskIds(Collections.singletonList(taskId)).stream()
				.map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
		// second is the only participant left, so neither user 1 nor first holds the task any
		// more.
		assertEquals(Collections.singletonList(second), users);
	}

	@Test
	void aBatchTransferRefusedForItsTasksLeavesTheSameBatchToBeAskedAgain() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		long to = ProcessTestSupport.newUser("transferee");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());
		List<Long> batch = Collections.singletonList(ProcessTestSupport.firstTask(pi).getId());
		// The first batch transfer moves the single task from user 1 to the new user.
		tasks.tasksTransfer(batch, to, new LocaleString("please"), Boolean.FALSE, 1L);

		// The same batch from the same sender 1L, who no longer holds the task, returns a result
		// map instead of throwing.
		Map<String, String> again = tasks.tasksTransfer(batch, to, new LocaleString("please"), Boolean.FALSE, 1L);

		assertNotNull(again);
		// failCount comes back as a string; "1" means the one task of the batch was refused.
		assertEquals("1", again.get("failCount"));
	}

	@Test
	void aBatchTransferToAUserWhoNoLongerExistsFailsAndLeavesTheTaskWithItsOwner() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1");
		// Sets allowTransfer to true in the properties of the shape at index 1 of childShapes
		// before the model is deployed.
		model.getJSONArray("childShapes").getJSONObject(1).getJSONObject("properties").put("allowTransfer", true);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(model).getKey(),
				ProcessTestSupport.newBill(BigDecimal.ONE), new HashMap<>());
		Long taskId = ProcessTestSupport.firstTask(pi).getId();

		// 999L is a user id the test never creates; the batch transfer must throw WFTaskException
		// rather than report a failCount.
		assertThrows(WFTaskException.class, () -> tasks.tasksTransfer(Collections.singletonList(taskId), 999L,
				new LocaleString("please"), Boolean.FALSE, 1L));

		List<Long> users = tasks.getParticipantInfoByTaskIds(Collections.singletonList(taskId)).stream()
				.map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
		// After the failure user 1 is still the only participant, so nothing of the transfer was
		// kept.
		assertEquals(Collections.singletonList(1L), users);
	}

	@Test
	void withdrawingATransferAfterTheTransfereeCompletedTheTaskFails() {
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		long to = ProcessTestSupport.newUser("transferee");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());
		Long taskId = ProcessTestSupport.firstTask(pi).getId();
		tasks.taskTransfer(taskId, to, new LocaleString("please"), Boolean.FALSE, 1L, Boolean.FALSE);
		// The transferee completes the task before the withdrawal is tried.
		tasks.complete(taskId, to, null);
		ProcessTestSupport.waitForJobs(bill);

		// withdrawTansferTask by the former holder 1L must throw once the task is completed.
		assertThrows(WFTaskException.class, () -> tasks.withdrawTansferTask(taskId, 1L));
	}

	@Test
	void customHandleContextCarriesTheStartAppOfTheProcess() {
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// appnumber is passed as a start variable; the context built below is expected to expose
		// it both as the start app and as a variable.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill,
				Collections.singletonMap("appnumber", "testapp"));
		TashHandleParam param = new TashHandleParam();
		param.setTaskId(ProcessTestSupport.firstTask(pi).getId());
		param.setType("toHandle");
		param.setPCShow(Boolean.FALSE);

		TaskCustomHandleContext context = wf.getTaskService().setUpTaskCustomHandleContext(param);

		// getStartAppId and getVaraibleValue must both return the appnumber start variable.
		assertEquals("testapp", context.getStartAppId());
		assertEquals("testapp", context.getVaraibleValue("appnumber"));
	}

	@Test
	void completeWithoutVariablesEndsTheUserTask() {
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());

		// Completes as user 1 with a null variable map; the test expects this to end the whole
		// process.
		wf.getTaskService().complete(ProcessTestSupport.firstTask(pi).getId(), 1L, null);
		ProcessTestSupport.waitForJobs(bill);

		// No open task is left and the historic instance carries an end time.
		assertNull(ProcessTestSupport.firstTask(pi));
		assertNotNull(wf.getHistoryService().getHistoricProcessInstance(pi).getEndTime());
	}

	@Test
	void abandonEndsTheInstance() {
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1").getKey(), bill, new HashMap<>());

		// abandonRootProcessInstance is keyed by the bill, not by the process instance id.
		wf.getRuntimeService().abandonRootProcessInstance(bill);
		ProcessTestSupport.waitForJobs(bill);

		assertNull(ProcessTestSupport.firstTask(pi));
		assertNotNull(wf.getHistoryService().getHistoricProcessInstance(pi).getEndTime());
	}

	@Test
	void completingEndsOnlyTheCompletersParticipantRecord() {
		WorkflowService wf = ProcessTestSupport.start();
		long a = ProcessTestSupport.newUser("a");
		long b = ProcessTestSupport.newUser("b");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The two new user ids joined by a comma give the task two participants.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(a + "," + b).getKey(), bill, new HashMap<>());
		TaskEntity task = ProcessTestSupport.firstTask(pi);

		wf.getTaskService().complete(task.getId(), a, null);
		ProcessTestSupport.waitForJobs(bill);

		List<HistoricIdentityLinkEntity> links = wf.getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId()));
		// Both participant records stay after completion; only the completer's gets an end time.
		assertEquals(2, links.size());
		for (HistoricIdentityLinkEntity link : links) {
			// For each link an end time is expected exactly when the user is a, so b's record must
			// stay open; the user id is the failure message.
			assertEquals(link.getUserId() == a, link.getEndTime() != null, String.valueOf(link.getUserId()));
		}
	}
}
