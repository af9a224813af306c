/*
 * Suspend form of the per-user process-instance and rule state command. It returns the "disable"
 * state and suspends each instance through SuspendOrActiveProcessCmd with the given reason.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.SuspendOrActiveProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class SuspendProcessInstanceAndRuleByUserIdCmd extends AbstractSetProcessInstanceAndRuleStateByUserIdCmd{
	
	private static final long serialVersionUID = 1L;

	public SuspendProcessInstanceAndRuleByUserIdCmd(Long userId,
			ILocaleString suspendReason) {
		super(userId, suspendReason);
	}

	@Override
	public String getState() {
		// The state value this subclass reports to its base class through getState.
		return "disable";
	}

	@Override
	public void suspendOrActiveProcessInstance(Long processInstanceId,
			CommandContext commandContext) {
		// true requests suspension, and "suspendByUserId" tags the operation. suspendReason is
		// inherited from the base class.
		new SuspendOrActiveProcessCmd(processInstanceId, true, suspendReason,
				"suspendByUserId").execute(commandContext);
	}
}
