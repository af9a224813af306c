/*
 * Pre-computor failure built from a record item. The item's exception message becomes the cause's
 * text, and the item itself produces the error code.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 流程引擎预执行器异常
 */
public class WFPreComputorException extends WFException {

    private static final long serialVersionUID = 5816918162659242439L;

    public WFPreComputorException(IPreComputorRecordItem node) {
        // The node is dereferenced at once, so a null node throws NullPointerException.
        super(new Exception(node.getExceptionMsg()), WFErrorCode.precomputorError(node));
    }

}
