/*
 * Closes the given tasks one at a time through BizFlowUtil.closeUserTask, passing each task's
 * execution. Afterwards it hands the same looked-up task list to the task helper to gather async
 * compensation data.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 流程实例关闭任务命令
 */

public class CloseTasksCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> taskIds;

	public CloseTasksCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Ids with no stored task are not in the returned list, so they are silently skipped.
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		if (CollectionUtils.isNotEmpty(tasks)) {
			for (TaskEntity task : tasks) {
				BizFlowUtil.closeUserTask(commandContext, task.getExecution(), task);
			}
		}
		// Reached whether or not any task was found, with the same list that was checked above.
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		taskHelper.gatherAsyncCompensationData(tasks);
		return null;
	}

}
