/*
 * Activation by process instance id: the id is the instance itself, and all of its dead-letter
 * jobs are loaded as the work list.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ActivateProcessInstanceByProcessInstanceIdCmd extends AbstractActivateProcessInstanceCmd{

	public ActivateProcessInstanceByProcessInstanceIdCmd(Long id, boolean cascade) {
		super(id,cascade);
	}

	@Override
	protected void initRequiredParams(CommandContext commandContext) {
		setProcessInstanceId(id);
		setDeadLetterJobs(getDeadLetterJobsByProcInstId(commandContext, processInstanceId));
	}
}
