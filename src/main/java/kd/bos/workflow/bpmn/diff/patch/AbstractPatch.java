/*
 * Applies a list of patch operations to a source in three passes, feeding each operation's result
 * into the next, so an operation may return a new object or the mutated input.
 */
package kd.bos.workflow.bpmn.diff.patch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.diff.enumeration.DiffOperationType;
import kd.bos.workflow.bpmn.diff.patch.operation.IPatchOperation;

public abstract class AbstractPatch<T> implements IPatch<T> {
    
    protected final List<IPatchOperation<T>> operations;
    
    public AbstractPatch(List<IPatchOperation<T>> operations) {
        this.operations = operations;
    }

    @Override
    public T apply(T source) {
        T ret = source;
        // Op strings are matched against the enum constant names, so an operation's getOp must
        // return exactly that text to be grouped as replace or remove.
        String REPLACE = DiffOperationType.REPLACE.toString(), REMOVE = DiffOperationType.REMOVE.toString();
        List<IPatchOperation<T>> addOpers = new ArrayList<>(), removeOpers = new ArrayList<>();
        // Example: with ops matching those names, [add A, replace B, remove C] runs B during this
        // scan, then C, then A.
        for (IPatchOperation<T> operation : this.operations) {
            if (REPLACE.equals(operation.getOp())) { //替换的最先执行
                ret = operation.apply(ret);
            } else if (REMOVE.equals(operation.getOp())) {//第二执行删除
                removeOpers.add(operation);
            } else {//新增的操作
                addOpers.add(operation);//最后
            }
        }
        for (IPatchOperation<T> operation : removeOpers) {
            ret = operation.apply(ret);
        }
        for (IPatchOperation<T> operation : addOpers) {
            ret = operation.apply(ret);
        }
        return ret;
    }
    
    @Override
    public String toString() {
        return this.operations.toString();
    }

}
