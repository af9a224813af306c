/*
 * Returns the handle-log entries for one task id and log type. The whole query, including
 * filtering by both keys, is handed to the task handle log entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class GetTaskHandleLogEntitiesByTaskIdAndTypeCmd implements Command<List<TaskHandleLogEntity>>, Serializable {

	private static final long serialVersionUID = 1L;
	
	protected Long taskId;
	protected String type;
	
	public GetTaskHandleLogEntitiesByTaskIdAndTypeCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	@Override
	public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
		return commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, type);
	}

}
