/*
 * Vote participant exception that reuses the nullParticipant type but carries its own
 * vote-participant solution. It replaces the parent's solution and is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFVoteParticipantException extends WFEngineException {

	private static final long serialVersionUID = 2453809138845863019L;

	public WFVoteParticipantException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_NULLPARTICI;
		solution = Solution.VOTE_PARTICIPANT.getDesc();
	}
	
	public boolean needsRetry() {
		return false;
	}
	
}
