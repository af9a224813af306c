package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;

/**
 * An error end event: throws its error, which an error boundary event around it must catch.
 */
public class ErrorEndEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected String errorCode;

	public ErrorEndEventActivityBehavior(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * An error nothing catches is thrown on.
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// The message names the end event. The error code comes from the model.
		BpmnError error = new BpmnError(errorCode, "error end event " + execution.getCurrentActivityId());
		// A false result means no handler took the error. It is then thrown to the caller of the
		// running command.
		if (!ErrorPropagation.propagateError(error, execution)) {
			throw error;
		}
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
