package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.exception.WFEngineException;

/**
 * Business error thrown from a node; the error number selects the boundary error or compensation
 * event that handles it.
 */
public class BpmnError extends WFEngineException {

	private static final long serialVersionUID = 1L;

	/**
	 * Boundary error and compensation events are matched against this number to choose the
	 * handler.
	 */
	private String errorNumber;

	/**
	 * errorNumber is stored as given, with no check for null or empty.
	 */
	public BpmnError(String errorNumber, String message) {
		super(message);
		this.errorNumber = errorNumber;
	}

	public String getErrorNumber() {
		return errorNumber;
	}
}
