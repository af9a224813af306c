/*
 * Returns the audit point instances to display for one task, handing the lookup directly to the
 * command context's audit point instance entity manager, which decides which instances qualify.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;

public class GetAuditPointInstancesByTaskIdCmd implements Command<List<AuditPointInstanceEntity>> {
	
    private Long taskId;
	
	public GetAuditPointInstancesByTaskIdCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public List<AuditPointInstanceEntity> execute(CommandContext commandContext) {
		return commandContext.getAuditPointInstanceEntityManager().getDisplayAuditPointInstsByTaskId(taskId);
	}

}
