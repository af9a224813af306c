/*
 * Engine exception for condition-parsing failures. It overwrites the type and the error-code-based
 * solution set by the parent constructor, and it turns retrying off.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFConditionParseException extends WFEngineException {

	private static final long serialVersionUID = 2022448672599964698L;

	public WFConditionParseException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_CONDITIONPARSE;
		solution = Solution.CONDITION_PARSE.getDesc();
	}
	
	public boolean needsRetry() {
		return false;
	}

}
