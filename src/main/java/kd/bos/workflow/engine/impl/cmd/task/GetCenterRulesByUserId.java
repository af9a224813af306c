/*
 * Returns the task center rules of one user that are not folder rules, by passing the user id
 * straight to the task center rule entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;

public class GetCenterRulesByUserId  implements Command<List<TaskCenterRuleEntity>>, Serializable{
	
	private static final long serialVersionUID = -5777426075152033725L;
	private Long userId;
	
	public GetCenterRulesByUserId(Long userId) {
		this.userId = userId;
	}
	
	@Override
	public List<TaskCenterRuleEntity> execute(CommandContext commandContext) {
		return commandContext.getTaskCenterRuleEntityManager().getNoFolderTaskCenterRulesByUserId(userId);
	}

}
