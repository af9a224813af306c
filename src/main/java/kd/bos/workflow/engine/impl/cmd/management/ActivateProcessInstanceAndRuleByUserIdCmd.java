/*
 * Activates every process instance linked to a user, with cascade, and writes "disable" as the
 * state of that user's task center rules.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ActivateProcessInstanceAndRuleByUserIdCmd extends AbstractSetProcessInstanceAndRuleStateByUserIdCmd {

	private static final long serialVersionUID = 1L;

	public ActivateProcessInstanceAndRuleByUserIdCmd(Long userId) {
		super(userId, null);
	}

	@Override
	public String getState() {
		return "disable";
	}

	@Override
	public void suspendOrActiveProcessInstance(Long processInstanceId, CommandContext commandContext) {
		// Cascade is true, so the children and parents of failed jobs are reactivated too.
		new ActivateProcessInstanceByProcessInstanceIdCmd(processInstanceId,true).execute(commandContext);
	}

}
