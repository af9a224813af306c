/*
 * Marks a missing add-sign node as a retryable engine error. It sets its own add-sign type and
 * solution text, and needsRetry reports true.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFAddSignNoElementException extends WFNullParticipantException {

	private static final long serialVersionUID = -260193862604241093L;

	public WFAddSignNoElementException(Throwable exception, ErrorCode errorCode, Object... args) {
        super(exception, errorCode, args);
        // Assigned after super(...) returns, so it replaces any type and solution set by the
        // parent constructors.
        this.type = WFEngineException.EXCEPTION_TYPE_ADDSIGN;
        this.solution = ResManager
                .loadKDString("未获取到加签节点信息，请稍后重试。", "WFAddSignNoElementException_1", "bos-wf-engine", new Object[0]);
    }

    @Override
    public boolean needsRetry() {
		return true;
	}
}
