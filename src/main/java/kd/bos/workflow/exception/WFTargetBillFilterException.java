/*
 * Target-bill filter exception built without a cause. The parent constructor it uses sets no
 * solution, so it sets the targetBillFilter type and its solution itself. It is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFTargetBillFilterException extends WFEngineException {

	private static final long serialVersionUID = -943980395356102097L;

	public WFTargetBillFilterException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
		type = WFEngineException.EXCEPTION_TYPE_TARGETBILLFILTER;
		solution = Solution.TARGET_BILL_FILTER.getDesc();
	}
	
	public boolean needsRetry() {
		return false;
	}

}
