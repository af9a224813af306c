/*
 * Participant exception tagged with the nullParticipant type. It replaces the parent's
 * error-code-based solution with the null-participant text and disables retry.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFNullParticipantException extends WFEngineException {

	private static final long serialVersionUID = 2453809138845862019L;

	public WFNullParticipantException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_NULLPARTICI;
		solution = Solution.NULL_PARTICIPANT.getDesc();
	}
	
	public boolean needsRetry() {
		return false;
	}
	
}
