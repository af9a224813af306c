/*
 * Engine exception for process configuration problems. It tags itself with the configuration type
 * and solution, replacing the solution the parent picked from the error code, and never asks for a
 * retry.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 流程相关配置问题。
 */
public class WFConfigurationException extends WFEngineException {

	private static final long serialVersionUID = -2327735376763150194L;

	public WFConfigurationException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_CONFIGURATION;
		solution = Solution.CONFIGURATION.getDesc();
	}
	
    public boolean needsRetry() {
        return false;
    }
}
