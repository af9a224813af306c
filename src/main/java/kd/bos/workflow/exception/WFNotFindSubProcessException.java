/*
 * Raised when a sub-process cannot be found. It sets the notFindSubprocess type and its solution
 * after calling the parent constructor that takes no cause, and it never retries.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFNotFindSubProcessException extends WFEngineException {

	public WFNotFindSubProcessException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_NOTFINDSUBPROCESS;
		solution = Solution.NOT_FIND_SUB_PROCESS.getDesc();
	}

	public boolean needsRetry() {
		return false;
	}

}
