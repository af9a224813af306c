/*
 * Marks a bill calculation failure, with the bill-calc solution text, and needsRetry always
 * reports false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFBillCalcException extends WFEngineException {
	
	private static final long serialVersionUID = 3754921612574048680L;

	public WFBillCalcException(ErrorCode errorCode, Object[] args) {
		super(errorCode, args);
		this.type = WFEngineException.EXCEPTION_TYPE_BILLCALC;
		this.solution = Solution.BILL_CALC.getDesc();
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
