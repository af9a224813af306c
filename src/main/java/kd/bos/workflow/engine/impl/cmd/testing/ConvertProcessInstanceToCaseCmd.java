/*
 * Command holding one process instance id, typed to yield a TestingPlanEntity when run through the
 * command context.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

public class ConvertProcessInstanceToCaseCmd implements Command<TestingPlanEntity>, Serializable {

	private static final long serialVersionUID = 4513727953775289931L;
	
	@SuppressWarnings("unused")
	private Long processInstanceId;

	public ConvertProcessInstanceToCaseCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public TestingPlanEntity execute(CommandContext commandContext) {
		// Returns null without reading the context or processInstanceId, so any caller must handle
		// a null plan.
		return null;
	}
}
