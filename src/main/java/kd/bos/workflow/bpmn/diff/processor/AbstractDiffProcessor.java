/*
 * Collects difference callbacks as DiffOperation records and later turns them into a patch. Each
 * value callback asks the subclass's getDiffOperation for a new record and appends it, so the list
 * keeps call order. getPatch maps every record, in that order, through getIPatchOperation and
 * hands the result to getPatch(list).
 */
package kd.bos.workflow.bpmn.diff.processor;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.workflow.bpmn.diff.patch.IPatch;
import kd.bos.workflow.bpmn.diff.patch.operation.IPatchOperation;
import kd.bos.workflow.bpmn.diff.pointer.IPointer;

/**
 * 抽象diff处理类
 */
public abstract class AbstractDiffProcessor<T> implements IDiffProcessor<T> {

    /**
     * No shown method clears this list, so records from repeated diffs on one instance accumulate.
     */
    protected final List<DiffOperation<T>> diffs = Lists.newArrayList();

    @Override
    public void valueAdded(IPointer pointer, T value) {
        diffs.add(getDiffOperation().add(pointer, value));
    }

    @Override
    public void valueReplaced(IPointer pointer, T oldValue, T newValue) {
        diffs.add(getDiffOperation().replace(pointer, oldValue, newValue));
    }

    @Override
    public void valueRemoved(IPointer pointer, T value) {
        diffs.add(getDiffOperation().remove(pointer, value));
    }


    @Override
    public IPatch<T> getPatch() {
        List<IPatchOperation<T>> list = Lists.newArrayListWithExpectedSize(diffs.size());
        for (DiffOperation<T> op : diffs) {
            list.add(this.getIPatchOperation(op));
        }
        return this.getPatch(list);
    }

    @Override
    public List<DiffOperation<T>> getDiffOperations() {
        // Returns the live list rather than a copy.
        return this.diffs;
    }

    /**
     * 获取Patch
     * @param list patch操作集
     * @return IPatch
     */
    protected abstract IPatch<T> getPatch(List<IPatchOperation<T>> list);

    protected abstract IPatchOperation<T> getIPatchOperation(DiffOperation<T> op);

    protected abstract DiffOperation<T> getDiffOperation();
}
