/*
 * Lists the handle log entries of one task: either the transfer logs for one user, or the logs
 * filtered by type.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class FindTaskHandleLogsCmd implements Command<List<TaskHandleLogEntity>> {

	private Long taskId;
	/**
	 * Set only by the second constructor; when present, it takes precedence and types are ignored.
	 */
	private Long userId;
	/**
	 * Set only by the first constructor. Calling that constructor with no types passes an empty
	 * array.
	 */
	private String[] types;

	public FindTaskHandleLogsCmd(Long taskId, String... types) {
		this.taskId = taskId;
		this.types = types;
	}

	public FindTaskHandleLogsCmd(Long taskId, Long userId) {
		this.taskId = taskId;
		this.userId = userId;
	}

	@Override
	public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
		if (taskId == null) {
			// A null task id fails before any lookup is made.
			throw new WFIllegalArgumentException("taskId is null!");
		}

		TaskHandleLogEntityManager handleLogManager = commandContext.getTaskHandleLogEntityManager();
		if (userId != null) {
			return handleLogManager.getUserTaskTransferLogs(taskId, userId);
		}

		return handleLogManager.getTaskHandleLogs(taskId, "", types);
	}

}
