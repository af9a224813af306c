/*
 * Refreshes the subject and activity name only through the withdraw hook, and only while the
 * command context reports that withdraw-command listeners are running.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class WithDrawUpdatesSubjectAndActNames extends EnterNodeUpdatesSubjectAndActNames {

	/**
	 * Left empty so that normal node-entry notifications inherited from the parent do nothing
	 * here.
	 */
	@Override
	public void notify(AgentExecution execution) {
	}
	
	
	@Override
	public void notifyByWithdraw(AgentExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
        // The flag comes from the current command context. When it is off, a withdraw notification
        // also changes nothing.
        if (commandContext.isWithdrawCmdExecuteListener()) {
        	updateSubject(execution);
        	updateActivityName(execution);
        }
	}
	

}
