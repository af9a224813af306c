/*
 * Mount-related engine exception. It uses the parent constructor that takes no cause, so it keeps
 * the engine type and a null solution, and it requests neither a retry nor suspension of the
 * process instance.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFMountException extends WFEngineException {

	private static final long serialVersionUID = 1076393228377266939L;

	public WFMountException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
	}

	/**
	 * 重写WFEngineException中needsRetry方法,业务数据错误不用重试
	 * 
	 * @return  false
	 */
	@Override
	public boolean needsRetry() {
		return false;
	}
	
	public boolean needsSuspendProinstance() {
		return false;
	}
}
