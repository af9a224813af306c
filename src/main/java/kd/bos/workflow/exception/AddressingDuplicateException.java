/*
 * Engine exception that passes an error code and its message arguments unchanged to
 * WFEngineException, adding no behaviour of its own.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class AddressingDuplicateException extends WFEngineException {

    private static final long serialVersionUID = 596795323948148263L;
    public AddressingDuplicateException(ErrorCode errorCode, Object[] objects) {
        super(errorCode, objects);
    }
}
