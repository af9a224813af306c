/*
 * One step of a patch: its op name and a source transformation.
 */
package kd.bos.workflow.bpmn.diff.patch.operation;

public interface IPatchOperation<T> {

    String getOp();
    
    T apply(T source);
    
}
