/*
 * Reads the suspension state of one task by asking findById for the suspensionState property. It
 * returns null when no task with that id exists.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetTaskSuspensionStateCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 2913722991635774310L;
	
	private Long taskId;
	
	public GetTaskSuspensionStateCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId, "suspensionState");
		if (taskEntity != null) {
			return taskEntity.getSuspensionState();
		}
		return null;
	}

}
