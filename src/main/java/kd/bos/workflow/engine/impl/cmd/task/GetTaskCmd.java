/*
 * Looks up one runtime task by id through the task entity manager and returns whatever findById
 * gives back.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.Task;

public class GetTaskCmd implements Command<Task>, Serializable {

	private static final long serialVersionUID = 1L;
	protected Long taskId;

	public GetTaskCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public Task execute(CommandContext commandContext) {
		return commandContext.getTaskEntityManager().findById(taskId);
	}
}
