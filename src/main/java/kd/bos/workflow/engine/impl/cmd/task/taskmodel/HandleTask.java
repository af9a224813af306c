/*
 * Declares three hooks that a task handler calls before, during and after handling one task, each
 * receiving the task entity and a variables map, which DeleteTaskCmd passes as null.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public abstract class HandleTask {
	// 任务处理前、处理中、处理后的监听扩展点。
	protected abstract void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables);

	protected abstract void executeHandleTaskListeners(final TaskEntity taskEntity, final Map<String, Object> variables);

	protected abstract void executeAfterHandleTaskListeners(TaskEntity taskEntity, final Map<String, Object> variables);
}
