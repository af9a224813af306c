/*
 * Mutex-lock failure that inherits the engine type, the error-code-based solution and the parent's
 * retry rule. It is retried unless its code is one the parent excludes.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFMutexLockException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public WFMutexLockException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
	
}
