/*
 * Base workflow exception built on KDException. Its constructors form the message either from a
 * cause plus an error code, from an error code alone, or from a plain string.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.KDExceptionKit;

/**
 * 流程最基本异常处理类
 */
public class WFException extends KDException {

	private static final long serialVersionUID = -2487662197836639140L;

	public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}
	
	public WFException(ErrorCode errorCode, Object... args) {
		// This path uses KDException's message-only constructor, so the message is formatted here
		// and errorCode and args are stored by hand.
		super(KDExceptionKit.formatErrorMessage(errorCode, args));
		this.errorCode = errorCode;
		this.args = args;
	}

	public WFException(String message, Throwable cause) {
		// The text handed to the empty error code is the cause's message, or a localized
		// unknown-error string when cause is null.
		super(cause, WFErrorCode.emptyErrorCode(), (cause != null ? cause.getMessage()
				: ResManager.loadKDString("未知异常", "WFException_1", "bos-wf-engine")));
	}

	public WFException(String message) {
		super(message);
	}
}
