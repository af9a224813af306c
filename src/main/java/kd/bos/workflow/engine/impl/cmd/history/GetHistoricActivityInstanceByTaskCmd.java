/*
 * Resolves the single historic activity instance tied to a task id through the command context's
 * historic activity instance manager; the id is passed on without checks.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class GetHistoricActivityInstanceByTaskCmd implements Command<HistoricActivityInstanceEntity>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long taskId;

	public GetHistoricActivityInstanceByTaskCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public HistoricActivityInstanceEntity execute(CommandContext commandContext) {
		return commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId);
	}
}
