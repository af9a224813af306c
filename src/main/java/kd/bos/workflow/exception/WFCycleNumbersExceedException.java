/*
 * Raised when the circulation limit of a process instance is exceeded. It uses the parent
 * constructor that takes no cause, sets its own type and solution, and is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFCycleNumbersExceedException extends WFEngineException {

	public WFCycleNumbersExceedException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_CYCLENUMBERSEXCEED;
		solution = Solution.CYCLE_NUMBERS_EXCEED.getDesc();
	}

	public boolean needsRetry() {
		return false;
	}

}
