/*
 * Tests a user's to-handle, handled, toApply and applyed lists, the last two being the starter's.
 * count and ids query the task centre, and params builds the message-centre query used for its
 * counts and its handled data. The tests follow a flow as it moves: each approval empties one
 * approver's list and fills the next one's. The last approval moves the instance from the
 * starter's toApply list to the applyed list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.task.MessageCenterParams;

/** A user's to-handle, handled and applied lists of the task center and the message center, with their counts. */
class TaskCenterJobsTest {

	private final TaskService tasks = ProcessTestSupport.start().getTaskService();

	private long count(long user, String type) {
		// Counts use the constructor taking type and user. The "new" argument is passed the same
		// way to the list query below.
		return tasks.getTaskCenterDataCount(new ProcessDataEntityQueryParams(type, user).setqFilters(new ArrayList<>()), "new");
	}

	private List<Long> ids(long user, String type) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : tasks.getTaskCenterDatas(
				new ProcessDataEntityQueryParams(user, 0, 20, type, null).setqFilters(new ArrayList<>()), "new")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	private MessageCenterParams params(long user) {
		MessageCenterParams params = new MessageCenterParams();
		params.setUserId(user);
		// A limit of 20 matches the page size of the task-centre list helper.
		params.setLimit(20);
		params.setqFilters(new ArrayList<>());
		return params;
	}

	@Test
	void listsFollowTheProcessFromApproverToApproverAndToTheStarter() {
		AuditFlowData flow = new AuditFlowData(2);
		long first = flow.approvers[0];
		long second = flow.approvers[1];
		Long task1 = flow.task().getId();
		assertEquals(1, count(first, "toHandle"));
		assertEquals(java.util.Collections.singletonList(task1), ids(first, "toHandle"));
		assertEquals(1L, tasks.getMessageCenterDataCount("toHandle", params(first)));
		// The starter's toApply list holds the process instance id, not a task id.
		assertEquals(java.util.Collections.singletonList(flow.instanceId), ids(flow.starter, "toApply"));

		flow.approve(first, "fine by me");
		assertEquals(0, count(first, "toHandle"));
		assertEquals(java.util.Collections.singletonList(task1), ids(first, "handled"));
		// getMessageCenterDatas returns a map whose "data" entry is a list of row maps. It is cast
		// unchecked, and each row's "id" is the task id.
		List<Map<String, Object>> handled = (List<Map<String, Object>>) tasks.getMessageCenterDatas("handled", params(first)).get("data");
		assertEquals(1, handled.size());
		assertEquals(task1, handled.get(0).get("id"));
		assertEquals(1L, tasks.getMessageCenterDataCount("handled", params(first)));
		assertEquals(1, count(second, "toHandle"));

		flow.approve(second, "ok too");
		// After the second and last approval the instance ends. It leaves the starter's toApply
		// list and enters applyed, spelled as the query type expects.
		assertEquals(0, count(flow.starter, "toApply"));
		assertEquals(java.util.Collections.singletonList(flow.instanceId), ids(flow.starter, "applyed"));
		assertEquals(1L, tasks.getMessageCenterDataCount("applyed", params(flow.starter)));
	}

	@Test
	void theAppliedListTakesAnOrderFieldWithoutDirection() {
		AuditFlowData flow = new AuditFlowData(1);
		flow.approve(flow.approvers[0], "fine by me");

		List<Long> ids = new ArrayList<>();
		// The starter id goes in as a string, and the order field "a.fcreatedate" has no asc or
		// desc. The query must still return the finished instance.
		for (DynamicObject row : tasks.getTaskCenterData(0, 20, String.valueOf(flow.starter), null, null, "applyed", null,
				new ArrayList<>(), "a.fcreatedate")) {
			ids.add(row.getLong("id"));
		}
		assertEquals(java.util.Collections.singletonList(flow.instanceId), ids);
	}

	@Test
	void aTransferredTaskLeavesTheOwnersListAndEntersTheReceivers() {
		AuditFlowData flow = new AuditFlowData(1);
		long owner = flow.approvers[0];
		long receiver = ProcessTestSupport.newUser("receiver");
		Long task = flow.task().getId();
		tasks.taskTransfer(task, receiver, new LocaleString("please"), Boolean.FALSE, owner, Boolean.FALSE);
		// Waiting for the bill's jobs lets the transfer reach the lists before they are read.
		ProcessTestSupport.waitForJobs(flow.bill);

		assertEquals(0, count(owner, "toHandle"));
		assertEquals(java.util.Collections.singletonList(task), ids(receiver, "toHandle"));
		// For the owner's transferToHandle list only membership is checked, not the whole list.
		assertTrue(ids(owner, "transferToHandle").contains(task));
		assertEquals(1L, tasks.getMessageCenterDataCount("toHandle", params(receiver)));
	}
}
