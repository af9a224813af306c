/*
 * Job execution exception that can be built with or without a cause. Only the constructor with a
 * cause gets a solution chosen from the error code, and retry follows the parent rule.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 作业执行时异常
 *
 */
@SuppressWarnings("serial")
public class WfJobException extends WFEngineException {
    public WfJobException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }

    public WfJobException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

}
