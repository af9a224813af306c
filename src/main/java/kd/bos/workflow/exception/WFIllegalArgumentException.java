/*
 * Engine exception for invalid arguments, built from a message with an optional cause. It reports
 * the engine error code and is never retried.
 */
package kd.bos.workflow.exception;

public class WFIllegalArgumentException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public WFIllegalArgumentException(String message) {
		super(message);
	}

	public WFIllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public boolean needsRetry() {
		return false;
	}
}
