/*
 * Engine exception for circulation-path parsing failures. Both constructors set the circulateParse
 * type and its solution text after the parent constructor has run, so these values replace
 * whatever the parent chose.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFCirculateParserException extends WFEngineException {

	private static final long serialVersionUID = 851418234678372469L;

	public WFCirculateParserException(String message) {
		super(message);
		type = WFEngineException.EXCEPTION_TYPE_CIRCULATEPARSER;
		solution = Solution.CIRCULATE_PARSER.getDesc();
	}

	public WFCirculateParserException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_CIRCULATEPARSER;
		solution = Solution.CIRCULATE_PARSER.getDesc();
	}

	/**
	 * Such failures are retried, yet needsSuspendProinstance below returns false, so suspending
	 * the process instance is not requested.
	 */
	public boolean needsRetry() {
		return true;
	}

	public boolean needsSuspendProinstance() {
		return false;
	}
}
