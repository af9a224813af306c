package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The error start event of an event sub process: when the error is caught, a scope execution is
 * made for the event sub process and leaves from its start event.
 */
public class EventSubProcessErrorStartEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(DelegateExecution execution) {
		StartEvent startEvent = (StartEvent) execution.getCurrentFlowElement();
		SubProcess eventSubProcess = startEvent.getSubProcess();
		// The execution that reached the start event becomes the scope of the event sub process. A
		// child walks on from the start event, so the scope stays in place while the sub process
		// runs.
		execution.setCurrentFlowElement(eventSubProcess);
		execution.setScope(true);
		ExecutionEntity newSubProcessExecution = Context.getCommandContext().getExecutionEntityManager()
				.createChildExecution((ExecutionEntity) execution);
		newSubProcessExecution.setCurrentFlowElement(startEvent);
		// The start is recorded on the child, because it is the execution that stands on the start
		// event.
		Context.getCommandContext().getHistoryManager().recordActivityStart(newSubProcessExecution);
		leave(newSubProcessExecution);
	}
}
