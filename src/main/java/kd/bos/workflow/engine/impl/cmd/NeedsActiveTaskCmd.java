/*
 * Template for task commands. execute checks the task id, loads the task, rejects a missing or
 * suspended task, and then hands the loaded entity to the subclass's execute overload. The checks
 * run in that order, so a null id fails before any lookup.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 需要一个存在且未挂起的任务的命令：先按任务 id 取出任务并检查，再交给子类处理。
 *
 * @param <T> 命令结果类型
 */
public abstract class NeedsActiveTaskCmd<T> implements Command<T>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long taskId;

	public NeedsActiveTaskCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public T execute(CommandContext commandContext) {
		if (taskId == null) {
			throw new WFIllegalArgumentException("taskId is null");
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			throw new WFObjectNotFoundException("Cannot find task with id " + taskId, Task.class);
		}
		// The message comes from getSuspendedTaskException, which subclasses may override to name
		// their own operation.
		if (task.isSuspended()) {
			throw new WFEngineException(getSuspendedTaskException());
		}
		return execute(commandContext, task);
	}

	/**
	 * 子类的处理，任务已确认存在且未挂起。
	 */
	protected abstract T execute(CommandContext commandContext, TaskEntity task);

	/**
	 * 任务已挂起时的提示。
	 */
	protected String getSuspendedTaskException() {
		return "Cannot execute operation: task is suspended";
	}

}
