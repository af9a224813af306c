/*
 * Sub-process exception that tags the subProcess type, swaps the parent's error-code-based
 * solution for the sub-process one, and never requests a retry.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFSubProcessException extends WFEngineException {

	private static final long serialVersionUID = 3711853236803649408L;

	public WFSubProcessException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_SUBPROCESS;
		solution = Solution.SUB_PROCESS.getDesc();
	}
	public boolean needsRetry() {
		return false;
	}
}
