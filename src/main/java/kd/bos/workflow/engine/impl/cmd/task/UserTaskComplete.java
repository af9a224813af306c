/*
 * Hides a task after dealing the current user's to-do for it. It returns silently when the task is
 * missing, or when a non-empty bkId differs from the task's business key.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 手动完成任务，如果任务存在，则处理当前用户的待办并将任务设为不显示
 */
public class UserTaskComplete implements Command<Void> {
	
	private Log logger = LogFactory.getLog(this.getClass());
	private Long taskId = null;
	private String bkId = null;
	
	public UserTaskComplete(Long taskId, String bkId) {
		this.taskId = taskId;
		this.bkId = bkId;
	}

	@Override	
	public Void execute(CommandContext commandContext) {
		// 查询当前任务
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if(task == null) {
			return null;
		}
		// 校验任务是否匹配业务标识
		if(WfUtils.isNotEmpty(bkId)){
			// The match ignores case; a mismatch is logged at debug level and nothing is changed.
			if(!bkId.equalsIgnoreCase(task.getBusinessKey())) {
				logger.debug(String.format("Task[%s] is not matching businesskey[%s].", taskId, bkId));
				return null;
			}
		}
		// The user id comes from the request context and must parse as a long, otherwise
		// NumberFormatException is thrown.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		// 处理待办即可
		commandContext.getMessageService().dealToDo(task, userId, false, false, true);
		
		task.setDisplay(false);
		commandContext.getTaskEntityManager().update(task, false);
		
		return null;
	}

}
