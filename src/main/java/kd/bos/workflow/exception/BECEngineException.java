/*
 * Wraps a causing throwable under the business-event error code from WFErrorCode, passing the
 * given name along, and marks its type field as engine.
 */
package kd.bos.workflow.exception;

public class BECEngineException extends WFException {

    private static final long serialVersionUID = 1L;

    public static final String EXCEPTION_TYPE_ENGINE = "engine";

    protected String type = EXCEPTION_TYPE_ENGINE;

    public BECEngineException(String name, Throwable error) {
        super(error, WFErrorCode.bizEventError(), name);
    }

}
