/*
 * Process-instance exception built without a cause. It keeps the engine type and a null solution,
 * and it is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 流程实例相关异常
 */
@SuppressWarnings("serial")
public class WFProInstanceException extends WFEngineException {

	public WFProInstanceException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public boolean needsRetry() {
		return false;
	}
}
