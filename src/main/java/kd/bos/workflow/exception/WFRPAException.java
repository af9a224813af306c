/*
 * Exception tagged with the rpa type. Only the constructor with a cause sets the RPA solution; the
 * cause-less one leaves the solution null. Retry follows the parent rule.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFRPAException extends WFEngineException {

	public WFRPAException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
		this.type = WFEngineException.EXCEPTION_TYPE_RPA;
	}

	public WFRPAException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		this.type = WFEngineException.EXCEPTION_TYPE_RPA;
		this.solution = Solution.RPA.getDesc();
	}
}
