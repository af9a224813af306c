/*
 * Thin engine exception that keeps the parent's type, solution and retry rules unchanged.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

@SuppressWarnings("serial")
public class WFMQException extends WFEngineException{
	public WFMQException(Throwable cause, ErrorCode errorCode, Object[] args) {
		super(cause, errorCode, args);
	}
}
