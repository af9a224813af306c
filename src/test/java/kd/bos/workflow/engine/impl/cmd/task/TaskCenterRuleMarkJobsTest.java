/*
 * Tests task-centre rules of type "rule" saved through the repository service. The newRule
 * overloads build the rule with its operations, and marks reads the "priorityshow" value of each
 * task in the user's to-handle list. The tests cover rules firing on new tasks, rules run with
 * executeTaskRule on existing tasks, and how the urgency and important levels combine. A transfer
 * rule is shown moving a new task to a deputy.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterOperationMetaEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityImpl;
import kd.bos.workflow.engine.task.center.operation.OperationKeys;
import kd.bos.workflow.engine.task.center.operation.SetTaskLevelOperation;
import kd.bos.workflow.service.WorkflowService;

/** Task-centre rules: marks (setTaskLevel) shown in the user's to-handle list, and the automatic transfer. */
class TaskCenterRuleMarkJobsTest {

	private final WorkflowService service = ProcessTestSupport.start();
	private final TaskService tasks = service.getTaskService();

	/** A rule of the user that sets the level on tasks meeting the condition, saved as the host saves it. */
	private Long newRule(long user, String condition, Long level) {
		// The operation parameters are a single-quoted JSON-like string carrying the level as
		// levelId.
		return newRule(user, condition, OperationKeys.SETTASKLEVEL_PERATION, "{'levelId':'" + level + "'}");
	}

	private Long newRule(long user, String condition, String operation, String params) {
		return newRule(user, condition, op(operation, params));
	}

	private static TaskCenterOperationMetaEntity op(String operation, String params) {
		TaskCenterOperationMetaEntity op = new TaskCenterOperationMetaEntityImpl();
		op.setOperationkey(operation);
		op.setOperateparams(params);
		return op;
	}

	/**
	 * The varargs operations are copied into a modifiable ArrayList before the rule takes them.
	 * The id is read after saveOrUpdateTaskCenterRule has stored the rule.
	 */
	private Long newRule(long user, String condition, TaskCenterOperationMetaEntity... operations) {
		TaskCenterRuleEntityImpl rule = new TaskCenterRuleEntityImpl();
		rule.setUserid(user);
		rule.setNumber("rule" + user);
		rule.setType("rule");
		rule.setActivitstate("enable");
		rule.setExpression(condition);
		List<TaskCenterOperationMetaEntity> ops = new ArrayList<>(Arrays.asList(operations));
		rule.setOperationMetas(ops);
		service.getRepositoryService().saveOrUpdateTaskCenterRule(rule);
		return rule.getId();
	}

	/** Task id to the marks shown in the user's to-handle list of the task centre. */
	private Map<Long, Object> marks(long user) {
		Map<Long, Object> marks = new HashMap<>();
		for (DynamicObject row : tasks.getTaskCenterDatas(
				new ProcessDataEntityQueryParams(user, 0, 20, "toHandle", null).setqFilters(new ArrayList<>()), "new")) {
			// "priorityshow" is the mark shown for a task, and it is an empty string when no rule
			// marked it.
			marks.put(row.getLong("id"), row.get("priorityshow"));
		}
		return marks;
	}

	@Test
	void aNewTaskMeetingAnEnabledRuleIsMarkedAndOthersAreNot() {
		long user = ProcessTestSupport.newUser("marked");
		newRule(user, "${model.amount > 5}", SetTaskLevelOperation.URGENCY);
		Long off = newRule(user, "${model.amount > 0}", SetTaskLevelOperation.IMPORTANT);
		// The important rule is turned off through the entity manager after it was saved. Only the
		// urgency rule is enabled when the tasks start.
		service.getManagementService().executeCommand(ctx -> {
			TaskCenterRuleEntity rule = ctx.getTaskCenterRuleEntityManager().findById(off);
			rule.setActivitstate("disable");
			return ctx.getTaskCenterRuleEntityManager().update(rule);
		});
		Long big = TaskCenterFolderJobsTest.startTaskFor(user, 10).getId();
		Long small = TaskCenterFolderJobsTest.startTaskFor(user, 1).getId();

		Map<Long, Object> marks = marks(user);
		// Amount 10 meets "amount > 5" and gets urgency. Amount 1 meets only "amount > 0", which
		// belongs to the disabled rule, so it stays unmarked.
		assertEquals("urgency", marks.get(big));
		assertEquals("", marks.get(small));
	}

	@Test
	void aRuleRunOnExistingTasksMarksThem() {
		long user = ProcessTestSupport.newUser("marked");
		Long task = TaskCenterFolderJobsTest.startTaskFor(user, 10).getId();
		Long rule = newRule(user, "${model.amount > 5}", SetTaskLevelOperation.IMPORTANT);
		// The rule is saved after the task already exists, so it does not mark the task until
		// executeTaskRule runs it.
		assertEquals("", marks(user).get(task));

		tasks.executeTaskRule(user, rule, false);
		assertEquals("important", marks(user).get(task));
	}

	@Test
	void aRuleRunOnAnImportantTaskMakesItsMarkUrgentWithTheUrgentPriority() {
		long user = ProcessTestSupport.newUser("marked");
		Long task = TaskCenterFolderJobsTest.startTaskFor(user, 10).getId();
		// Important is applied first and urgency second. The final mark is urgency, and the
		// priority relation row holds 100.
		tasks.executeTaskRule(user, newRule(user, "${model.amount > 5}", SetTaskLevelOperation.IMPORTANT), false);
		tasks.executeTaskRule(user, newRule(user, "${model.amount > 5}", SetTaskLevelOperation.URGENCY), false);

		assertEquals("urgency", marks(user).get(task));
		// A missing relation row gives null, so the assertion fails instead of throwing.
		assertEquals(Integer.valueOf(100), DB.query(DBRoute.workflow, "SELECT fpriority FROM t_wf_rtrelation WHERE ftaskid = ? AND fuserid = ? AND fruletype = 'priority'",
				new Object[] { task, user }, rs -> rs.next() ? rs.getInt(1) : null));
	}

	@Test
	void anUrgentTaskIsNotLoweredToImportantByAnotherRule() {
		long user = ProcessTestSupport.newUser("marked");
		newRule(user, "${model.amount > 5}", SetTaskLevelOperation.URGENCY);
		// Both rules match the amount-10 task. It still shows urgency, and its participant row
		// keeps priority 100, whatever the important rule does.
		newRule(user, "${model.amount > 1}", SetTaskLevelOperation.IMPORTANT);
		Long task = TaskCenterFolderJobsTest.startTaskFor(user, 10).getId();

		assertEquals("urgency", marks(user).get(task));
		assertEquals(Integer.valueOf(100), DB.query(DBRoute.workflow, "SELECT fpriority FROM t_wf_participant WHERE ftaskid = ? AND fuserid = ?",
				new Object[] { task, user }, rs -> rs.next() ? rs.getInt(1) : null));
	}

	/** Run over existing tasks, an urgent task early in the run does not take the level off the rule for the tasks after it. */
	@Test
	void aRuleRunOnExistingTasksAfterAnUrgentOneStillMarksTheOthers() {
		long user = ProcessTestSupport.newUser("marked");
		newRule(user, "${model.amount > 5}", SetTaskLevelOperation.URGENCY);
		Long urgent = TaskCenterFolderJobsTest.startTaskFor(user, 10).getId();
		Long other = TaskCenterFolderJobsTest.startTaskFor(user, 3).getId();
		// This rule sets the important level and also moves tasks to folder 42. Its "amount > 1"
		// condition matches both the urgent amount-10 task and the amount-3 task.
		Long rule = newRule(user, "${model.amount > 1}", op(OperationKeys.SETTASKLEVEL_PERATION, "{'levelId':'" + SetTaskLevelOperation.IMPORTANT + "'}"),
				op(OperationKeys.MOVETOFOLDER_PERATION, "{'folderId':'42'}"));

		tasks.executeTaskRule(user, rule, false);
		Map<Long, Object> marks = marks(user);
		assertEquals("urgency", marks.get(urgent));
		// The urgent task keeps urgency, and the task processed after it still gets important.
		assertEquals("important", marks.get(other));
	}

	@Test
	void aTransferRuleHandsTheOwnersNewTaskToTheDeputy() {
		long owner = ProcessTestSupport.newUser("away");
		long deputy = ProcessTestSupport.newUser("deputy");
		// The parameters are double-quoted JSON: a transfer message and a Transfer list whose one
		// entry's value is the deputy id.
		newRule(owner, "${model.amount > 5}", OperationKeys.TRANSFER_PERATION,
				"{\"transferMsg\":\"I am away\",\"Transfer\":[{\"value\":" + deputy + "}]}");
		Long task = TaskCenterFolderJobsTest.startTaskFor(owner, 10).getId();

		// The task is gone from the owner's to-handle list and shows unmarked in the deputy's.
		assertEquals(false, marks(owner).containsKey(task));
		assertEquals("", marks(deputy).get(task));
	}
}
