/*
 * Task execution exception with three constructors that differ in whether a cause and arguments
 * are given. It never requests suspension of the process instance but keeps the parent's retry
 * rule.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 工作流任务执行异常
 *
 */
@SuppressWarnings("serial")
public class WFTaskException extends WFEngineException {

	public WFTaskException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
	
	public WFTaskException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public WFTaskException(ErrorCode errorCode) { 
		// The argument array handed up is null rather than empty.
		super(errorCode, null);
	}

	public boolean needsSuspendProinstance() {
		return false;
	}
}
