/*
 * Out-set exception tagged with the outSet type and never retried. Only the constructor with a
 * cause sets the out-set solution. The cause-less one passes a null cause to the parent's
 * three-argument constructor and so keeps the solution chosen from the error code.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFOutSetException extends WFEngineException {

	private static final long serialVersionUID = -2466264193725030912L;

	public WFOutSetException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_OUTSET;
		solution = Solution.OUT_SET.getDesc();
	}
	
	public WFOutSetException(ErrorCode errorCode, Object[] args) {
		super(null,errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_OUTSET;
	}

	public boolean needsRetry() {
		return false;
	}
}
