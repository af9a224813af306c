/*
 * Returns the task entities of one process instance by handing its id to the task entity manager's
 * findTasksByProcessInstanceId. The id is the only state the serializable command keeps.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 获取指定流程实例产生的tasks
 */
public class GetTasksByProcessInstanceCmd implements Command<List<TaskEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long processInstanceId;

	public GetTasksByProcessInstanceCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public List<TaskEntity> execute(CommandContext commandContext) {
		return commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
	}

}
