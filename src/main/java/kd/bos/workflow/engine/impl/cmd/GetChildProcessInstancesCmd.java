/*
 * Returns the historic process instance entities that the historic manager reports as child
 * executions of the given process instance id, passing the id through without checks.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class GetChildProcessInstancesCmd implements Command<List<HistoricProcessInstanceEntity>> {

	private Long procInstId;

	public GetChildProcessInstancesCmd(Long procInstId) {
		this.procInstId = procInstId;
	}

	@Override
	public List<HistoricProcessInstanceEntity> execute(CommandContext commandContext) {
		return commandContext.getHistoricProcessInstanceEntityManager()
				.findChildExecutionsByProcessInstanceId(procInstId);
	}

}
