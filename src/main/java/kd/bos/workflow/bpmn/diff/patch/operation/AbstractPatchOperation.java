/*
 * Common base for patch operations, holding the op name and target pointer that subclasses read
 * when applying; the constants are the lowercase op names subclasses compare against.
 */
package kd.bos.workflow.bpmn.diff.patch.operation;

import kd.bos.workflow.bpmn.diff.pointer.IPointer;

public abstract class AbstractPatchOperation<T> implements IPatchOperation<T> {

    protected static final String OPERATION_ADD = "add", OPERATION_REMOVE = "remove", OPERATION_REPLACE = "replace";
    
    protected final String op;
    
    protected final IPointer path;
    
    protected AbstractPatchOperation(String op, IPointer path) {
        this.op = op;
        this.path = path;
    }

    @Override
    public String getOp() {
        return this.op;
    }
    
    @Override
    public abstract String toString();

}
