/*
 * Message exception tagged with the conditionParse type but carrying its own message solution in
 * place of the parent's. Retry is disabled.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 云之家消息异常
 */
public class WFYunzhijiaMsgException extends WFEngineException {

	private static final long serialVersionUID = 2022448672599964256L;

	public WFYunzhijiaMsgException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_CONDITIONPARSE;
		solution = Solution.YUN_ZHI_JIA_MSG.getDesc();
	}
	
	public boolean needsRetry() {
		return false;
	}

}
