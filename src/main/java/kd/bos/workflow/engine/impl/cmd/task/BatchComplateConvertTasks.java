/*
 * Completes a single task without continuing the flow and records a "converted" comment under the
 * current request user, but only when the compensation flag is set; otherwise it does nothing and
 * returns null. If the task no longer exists, a warning is logged and that message is returned,
 * marking the task as already handled.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class BatchComplateConvertTasks implements Command<String> {
	private Log logger = LogFactory.getLog(getClass());

	private Long taskId;
	private boolean compensation = false;

	public BatchComplateConvertTasks(Long taskId, boolean compensation) {
		this.taskId = taskId;
		this.compensation = compensation;
	}

	@Override
	public String execute(CommandContext commandContext) {
		if (compensation) {
			
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (task == null) {
				String error = String.format("task[%s] is not exist,it is handled.", taskId);
				logger.warn(error);
				return error;
			}
			// The request context holds the user id as a string, and parseLong fails if it is not
			// numeric.
			long currentUserId = Long.parseLong(RequestContext.get().getUserId());
			taskHelper.addComment(task.getId(), task.getProcessInstanceId(), currentUserId, "converted", null);
			// The empty map means the completion carries no extra variables.
			taskHelper.completeTaskWithOutContinue(task, currentUserId, new HashMap<String, Object>(), true);
			logger.debug(String.format("finish bizflow task[%s]", task.getId()));
		}
		return null;
	}

}
