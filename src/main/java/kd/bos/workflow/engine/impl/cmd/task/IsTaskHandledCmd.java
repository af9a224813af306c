/*
 * Reports a task's handling state, answering only the case where the task does not exist.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.TaskHandleState;

/**
 * 查询任务状态
 */
public class IsTaskHandledCmd implements Command<TaskHandleState>, Serializable {

	private static final long serialVersionUID = -8877946291974579537L;

	protected String taskId;

	public IsTaskHandledCmd(String taskId) {
		this.taskId = taskId;
	}

	public TaskHandleState execute(CommandContext commandContext) {

		// Returns NOTEXIST when RuntimeUtil finds no task for the string id. An existing task
		// falls through to null, so callers must read null as the task still being present.
		if (!RuntimeUtil.isTaskExist(commandContext, taskId)) {
			return TaskHandleState.NOTEXIST;
		}

		// 已处理，无法获取该值
		return null;
	}

}
