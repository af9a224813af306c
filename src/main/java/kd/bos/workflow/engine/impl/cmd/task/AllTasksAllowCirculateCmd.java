/*
 * Decides whether every task in a batch may be circulated. Tasks come from the list passed in or,
 * when that list is null or empty, from historic task records loaded by id with a fixed field set.
 * A task passes if its control JSON has a circulate entry whose string value reads as true.
 * Without control data, it passes if its source is wf and its category is one of the types in
 * CHECK_CIRCLE_TYPE. An empty batch answers false.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.task.TaskInfo;

import org.apache.commons.lang.BooleanUtils;

public class AllTasksAllowCirculateCmd implements Command<Boolean> {

	public static final String CIRCULATE = "circulate";

	/**
	 * Categories that may be circulated when a task has no control data; matching is exact and
	 * case-sensitive.
	 */
	private static final List<String> CHECK_CIRCLE_TYPE = ImmutableList.of("UserTask", "AuditTask",
			"YunzhijiaTask");
	private static final String[] TASK_SELECT_FIELDS = { "id", "taskDefinitionKey", "processInstanceId",
			"processDefinitionId", "category", "source", "control" };
	/**
	 * Built once into a comma-separated field list (id,taskDefinitionKey,...,control) for the
	 * historic task query.
	 */
	private static final String TASK_SELECT_FIELDS_JOIN = StringUtils.join(TASK_SELECT_FIELDS, ",");

	private List<Long> taskIds;
	private List<TaskInfo> tasks;

	public AllTasksAllowCirculateCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public AllTasksAllowCirculateCmd(List<Long> taskIds, List<TaskInfo> tasks) {
		this.taskIds = taskIds;
		this.tasks = tasks;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		// A non-empty preloaded task list skips the database; only the other branch uses taskIds.
		if (tasks == null || tasks.isEmpty()) {
			return isAllTasksAllowCirculate(commandContext, taskIds);
		} else {
			return isAllTasksAllowCirculate(commandContext);
		}
	}

	private Boolean isAllTasksAllowCirculate(CommandContext commandContext) {
		return isAllTasksAllowCirculate(commandContext, Lists.newArrayList(), tasks);
	}

	public boolean isAllTasksAllowCirculate(CommandContext commandContext, List<Long> taskIds) {
		return isAllTasksAllowCirculate(commandContext, taskIds, Lists.newArrayList());
	}

	/**
	 * Fills taskEntities from the ids when it is empty, then checks all of them. With no ids and
	 * no tasks, the result is false.
	 */
	private static boolean isAllTasksAllowCirculate(CommandContext commandContext, List<Long> taskIds,
			List<TaskInfo> taskEntities) {
		handleTaskIds(commandContext, taskIds, taskEntities);
		return handleTaskType(taskEntities);
	}

	@Deprecated
	public static boolean isTaskAllowCirculate(CommandContext commandContext, Long taskId) {
		return isAllTasksAllowCirculate(commandContext, Lists.newArrayList(taskId), Lists.newArrayList());
	}

	private static boolean handleTaskType(List<TaskInfo> taskEntities) {
		if (WfUtils.isEmptyForCollection(taskEntities)) {
			return Boolean.FALSE;
		}
		// allMatch stops at the first task that is not allowed.
		return taskEntities.stream().allMatch(AllTasksAllowCirculateCmd::isTaskNeedCheck);
	}

	private static void handleTaskIds(CommandContext commandContext, List<Long> taskIds, List<TaskInfo> taskEntities) {
		HistoricTaskInstanceEntityManager historyManager = commandContext.getHistoricTaskInstanceEntityManager();

		if (Objects.isNull(taskEntities)) {
			taskEntities = Lists.newArrayList();
		}
		// 获取历史任务的数据
		if (taskEntities.isEmpty() && WfUtils.isNotEmptyForCollection(taskIds)) {
			EntityQueryBuilder<HistoricTaskInstanceEntity> queryBuilder = historyManager.createQueryBuilder()
					.addFilter("id", "in", taskIds);
			queryBuilder.setSelectFields(TASK_SELECT_FIELDS_JOIN);
			List<HistoricTaskInstanceEntity> hisTasks = historyManager.findByQueryBuilder(queryBuilder);
			if (WfUtils.isNotEmptyForCollection(hisTasks)) {
				taskEntities.addAll(hisTasks);
			}
		}
	}

	private static boolean isTaskNeedCheck(TaskInfo taskInfo) {
		String control = taskInfo.getControl();
		// Control data, when present, decides alone, and source and category are then ignored.
		if (WfUtils.isNotEmpty(control)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = SerializationUtils.fromJsonString(control, Map.class);
			Object circulate = map.get(AllTasksAllowCirculateCmd.CIRCULATE);
			// BooleanUtils.toBoolean accepts text such as true, on or yes, ignoring case. A
			// missing entry gives false.
			return Objects.nonNull(circulate) && BooleanUtils.toBoolean((String) circulate);
		} else {
			String taskSource = taskInfo.getSource();
			// The source is compared case-insensitively, so WF also counts.
			if (!taskSource.equalsIgnoreCase("wf")) {
				return Boolean.FALSE;
			} else {
				String category = taskInfo.getCategory();
				return CHECK_CIRCLE_TYPE.contains(category);
			}
		}
	}
}
