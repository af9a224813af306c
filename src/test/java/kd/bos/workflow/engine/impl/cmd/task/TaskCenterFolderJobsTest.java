/*
 * Tests task-centre folders of a single user. newFolder stores a folder navigation node together
 * with a rule whose only operation is moveToFolder. startTaskFor starts a one-task process on a
 * new bill, and folderList reads a folder's list after logging in as the user. The tests log in as
 * different users, so backToAdmin logs the default user back in after each test. Without it, later
 * tests would run as whichever user logged in last.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.OperationKeys;
import kd.bos.workflow.service.WorkflowService;

/** Task-centre folders: a folder's rule files a user's new and existing tasks; its to-handle and handled lists and counts show them. */
class TaskCenterFolderJobsTest {

	private final WorkflowService service = ProcessTestSupport.start();
	private final TaskService tasks = service.getTaskService();

	@AfterEach
	void backToAdmin() {
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	/** A folder of the user whose rule (moveToFolder when the condition holds) is made with it, as the navigation manager does. */
	static Long newFolder(WorkflowService service, long user, String condition) {
		// The rule is attached to the folder and both are written by one insert inside a single
		// command. The returned id is read from the folder after that insert.
		return service.getManagementService().executeCommand(ctx -> {
			TaskCenterRuleEntityImpl rule = new TaskCenterRuleEntityImpl();
			rule.setUserid(user);
			// Rule and folder numbers are built from the user id, so folders of different users
			// get different numbers.
			rule.setNumber("folder" + user);
			rule.setType("folder");
			rule.setActivitstate("enable");
			rule.setExpression(condition);
			TaskCenterOperationMetaEntity move = new TaskCenterOperationMetaEntityImpl();
			move.setOperationkey(OperationKeys.MOVETOFOLDER_PERATION);
			List<TaskCenterOperationMetaEntity> ops = new ArrayList<>();
			ops.add(move);
			rule.setOperationMetas(ops);
			TaskCenterNavigationEntity folder = new TaskCenterNavigationEntityImpl();
			folder.setUserid(user);
			folder.setNumber("f" + user);
			folder.setName(new LocaleString("my folder"));
			folder.setParentid(0L);
			folder.setActivitstate("enable");
			folder.setTaskCenterRuleEntity(rule);
			ctx.getTaskCenterNavigationEntityManager().insert(folder);
			return folder.getId();
		});
	}

	/** A process with one task for the user, started for a new bill of the amount; returns the task. */
	static TaskEntity startTaskFor(long user, int amount) {
		String bill = ProcessTestSupport.newBill(BigDecimal.valueOf(amount));
		// The user id, as a string, is passed to deploy, and the process's one task then goes to
		// that user. After waiting for the bill's jobs, firstTask returns that task.
		String key = ProcessTestSupport.deploy(String.valueOf(user)).getKey();
		Long pi = ProcessTestSupport.startProcess(key, bill, null);
		ProcessTestSupport.waitForJobs(bill);
		return ProcessTestSupport.firstTask(pi);
	}

	private List<Long> folderList(long user, Long folder) {
		return folderList(user, folder, "toHandle");
	}

	private List<Long> folderList(long user, Long folder, String type) {
		// The custom-data queries take no user argument, so this login decides whose folder is
		// read. backToAdmin undoes it after the test.
		EngineTestSupport.login(String.valueOf(user));
		List<Long> ids = new ArrayList<>();
		// Reads the first page of up to 20 rows, with empty search text and no filters.
		for (DynamicObject row : tasks.getTaskCenterCustomData(0, 20, folder, type, "", new ArrayList<>(), null)) {
			ids.add(row.getLong("id"));
		}
		// The count query must agree with the rows returned. This holds only while the folder fits
		// on one 20-row page.
		assertEquals(ids.size(), tasks.getTaskCenterCustomCount(folder, type, "", new ArrayList<>()));
		return ids;
	}

	private int navigationCount(long user, Long folder) {
		// Scans the user's navigation tree for the folder node and returns its count. If the
		// folder is absent the test fails, rather than treating the count as 0.
		for (TaskCenterNavigationEntity node : tasks.getTCNavigationTreeData(user)) {
			if (folder.equals(node.getId())) {
				return node.getCount();
			}
		}
		throw new AssertionError("folder " + folder + " not in the navigation of " + user);
	}

	@Test
	void onlyTheOwnersNewTaskThatMeetsTheFolderRuleIsFiledInTheFolder() {
		long user = ProcessTestSupport.newUser("folderowner");
		// The rule files tasks with an amount above 5. Of the three tasks started, only the
		// owner's amount-10 task qualifies. The amount-1 task fails the condition, and the third
		// task belongs to another user.
		Long folder = newFolder(service, user, "${model.amount > 5}");
		TaskEntity filed = startTaskFor(user, 10);
		Long task = filed.getId();
		startTaskFor(user, 1);
		startTaskFor(ProcessTestSupport.newUser("someoneelse"), 10);

		assertEquals(Collections.singletonList(task), folderList(user, folder));
		assertEquals(1, navigationCount(user, folder));

		// After completion the task leaves the to-handle list and shows in the folder's handled
		// list. The wait for the bill's jobs lets that move finish first.
		tasks.complete(task, user, new HashMap<>());
		ProcessTestSupport.waitForJobs(filed.getBusinessKey());
		assertEquals(Collections.emptyList(), folderList(user, folder));
		assertEquals(Collections.singletonList(task), folderList(user, folder, "handled"));
	}

	@Test
	void existingTasksAreFiledWhenTheFolderIsRunAndLeaveItWhenCleared() throws InterruptedException {
		long user = ProcessTestSupport.newUser("folderowner");
		Long task = startTaskFor(user, 10).getId();
		startTaskFor(user, 1);
		// The folder is made after both tasks exist, so the filing of new tasks never runs for
		// them. The folder stays empty until executeFodler runs the rule.
		Long folder = newFolder(service, user, "${model.amount > 5}");
		assertEquals(Collections.emptyList(), folderList(user, folder));

		tasks.executeFodler(user, folder, true);
		// the job files on a thread of its own: wait until it has filed the one task that meets the rule
		assertTrue(JobTestSupport.await(() -> tasks.getTaskCenterCustomCount(folder, "toHandle", "", new ArrayList<>()) == 1));
		assertEquals(Collections.singletonList(task), folderList(user, folder));

		// clearFolderData takes the folder id as a string. Once cleared, the task no longer shows
		// in the folder.
		tasks.clearFolderData(String.valueOf(folder));
		assertEquals(Collections.emptyList(), folderList(user, folder));
	}

	@Test
	void aTaskHandedToAnotherUserLeavesTheOwnersFolder() {
		long owner = ProcessTestSupport.newUser("folderowner");
		long receiver = ProcessTestSupport.newUser("receiver");
		Long folder = newFolder(service, owner, "${model.amount > 5}");
		TaskEntity task = startTaskFor(owner, 10);
		assertEquals(1, navigationCount(owner, folder));

		// After the transfer the task belongs to the receiver. Both the owner's folder list and
		// its navigation count drop to zero.
		tasks.taskTransfer(task.getId(), receiver, new LocaleString("yours"), Boolean.FALSE, owner, Boolean.FALSE);
		ProcessTestSupport.waitForJobs(task.getBusinessKey());
		assertEquals(Collections.emptyList(), folderList(owner, folder));
		assertEquals(0, navigationCount(owner, folder));
	}
}
