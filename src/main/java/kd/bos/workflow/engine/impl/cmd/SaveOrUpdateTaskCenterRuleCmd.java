/*
 * Stores a task-center rule by inserting it through the command context's rule manager and returns
 * the same instance; there is no update path.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;

public class SaveOrUpdateTaskCenterRuleCmd implements Command<TaskCenterRuleEntity> {

	private TaskCenterRuleEntity entity;

	public SaveOrUpdateTaskCenterRuleCmd(TaskCenterRuleEntity entity) {
		this.entity = entity;
	}

	@Override
	public TaskCenterRuleEntity execute(CommandContext commandContext) {
		
		TaskCenterRuleEntityManager dataManager = commandContext.getTaskCenterRuleEntityManager();
		// Insert is called whatever the state of the entity.
		dataManager.insert(entity);
		return entity;
	}

}
