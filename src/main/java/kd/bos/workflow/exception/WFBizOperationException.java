/*
 * Workflow business exception that can also carry an OperationResult. The constructor only passes
 * the cause, error code and message arguments up, so the result has to be attached afterwards
 * through the setter.
 */
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;

public class WFBizOperationException extends WFBizException {

	/**
	 * Stays null until setOperationResult is called.
	 */
	private OperationResult operationResult;
	
	public WFBizOperationException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	
}
