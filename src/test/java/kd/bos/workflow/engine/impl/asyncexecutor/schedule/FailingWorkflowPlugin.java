package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.WorkflowPlugin;

/** A test plug-in whose node listener always finds the bill locked (the data mutex error the engine retries). */
public class FailingWorkflowPlugin extends WorkflowPlugin {

	@Override
	public void notify(AgentExecution execution) {
		// The business key fills the %s of the message, so the failed job's exception text names
		// the bill it was run for.
		throw new KDBizException(new ErrorCode("datamutex", "bill %s is locked"), execution.getBusinessKey());
	}
}
