/*
 * Engine exception built from an error code and parameters that declares itself not retryable by
 * overriding needsRetry to return false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class AddressingProcessException extends WFEngineException {

    private static final long serialVersionUID = 596795323948148262L;

    public AddressingProcessException(ErrorCode errorCode, Object[] params) {
        super(errorCode, params);
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
