/*
 * Message-service exception that blanks the solution text. Its getType reports messageService
 * whatever the type field holds, and it requests neither suspension of the process instance nor an
 * alarm message. Whether it is retried depends on the error code.
 */
package kd.bos.workflow.exception;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.ErrorCode;

public class WFMessageServiceException extends WFEngineException {
	
	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_SOLUTION = "";

	// 集合中的错误码不重试
	private static final Set<ErrorCode> NEED_RETRY;

	static {
		NEED_RETRY = new HashSet<>();
		NEED_RETRY.add(WFErrorCode.sendMsgWithoutContentError());
	}

	public WFMessageServiceException(String message) {
		super(message);
		solution = DEFAULT_SOLUTION;
	}

	private WFMessageServiceException(String message, Throwable cause) {
		super(message, cause);
		solution = DEFAULT_SOLUTION;
	}

	public WFMessageServiceException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		solution = DEFAULT_SOLUTION;
	}

	@Override
	public boolean needsRetry() {
		// The lookup relies on ErrorCode equality. Any code not in the set, including a null code,
		// leads to a retry, so only the missing-content send error stops retries.
		if (NEED_RETRY.contains(this.errorCode)) {
			return false;
		} else {
			return true;
		}
	}

	public String getType() {
		return WFEngineException.EXCEPTION_TYPE_MESSAGESERVICE;
	}

	public boolean needsSuspendProinstance() {
		return false;
	}

	public boolean needsSendAlarmMsg() {
		return false;
	}
}
