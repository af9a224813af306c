/*
 * Command that returns the process definition ids still needing process-info initialization,
 * delegating to the entity manager with the flag that says whether definitions with ongoing
 * instances are included.
 */
package kd.bos.workflow.engine.management.batchsetting.cmd;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class FindToBeInitializedProcDefIdsCmd implements Command<List<Long>>{

	private boolean includeOngoing;
	
	public FindToBeInitializedProcDefIdsCmd(boolean includeOngoing) {
		this.includeOngoing = includeOngoing;
	}
	
	@Override
	public List<Long> execute(CommandContext commandContext) {
		return commandContext.getProcessInfoEntityManager().findToBeInitializedProcDefIds(includeOngoing);
	}
}
