/*
 * Returns the execution of the task with the given id as a VariableScope, or null when no task is
 * found. The task entity manager loads the task first, and its execution is read from that entity.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetTaskExecutionByIdCmd implements Command<VariableScope> {
	
	private Long taskId;

	public GetTaskExecutionByIdCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public VariableScope execute(CommandContext commandContext) {
		
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(this.taskId);
		
		if(null != taskEntity) {
			return taskEntity.getExecution();
		}
		
		return null;
	}

}
