/*
 * Bill-calculation exception that also tells the job executor how to handle the failure. It always
 * asks for a retry and supplies a fixed handling strategy.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.IErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.RetryType;

public class WFBotpCalcExecption extends WFBillCalcException implements IErrorHandlerStrategy {

    private static final long serialVersionUID = -3573941779683595846L;

    public WFBotpCalcExecption(ErrorCode errCode, Object[] objects) {
        super(errCode, objects);
    }

    @Override
    public boolean needsRetry() {
        return true;
    }

    @Override
    public ErrorHandlerStrategy getErrorHandlerStrategy() {
        // Builds an immediate-type retry strategy with a null first argument and three fixed
        // numeric settings, whose meaning is defined by ErrorHandlerStrategy.
        return new ErrorHandlerStrategy(null, RetryType.IMMEDIATELY.getCode(), 13, 10, 10);
    }
}
