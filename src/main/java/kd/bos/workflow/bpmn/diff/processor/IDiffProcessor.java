/*
 * Receives added, replaced and removed values at pointers, then exposes what was recorded as raw
 * DiffOperation records or as an IPatch.
 */
package kd.bos.workflow.bpmn.diff.processor;

import java.util.List;

import kd.bos.workflow.bpmn.diff.patch.IPatch;
import kd.bos.workflow.bpmn.diff.pointer.IPointer;

public interface IDiffProcessor<T> {

    /**
     * 获取补丁
     *
     * @return 返回补丁
     */
    IPatch<T> getPatch();

    List<DiffOperation<T>> getDiffOperations();

    void valueAdded(IPointer pointer, T value);

    void valueReplaced(IPointer pointer, T oldValue, T newValue);

    void valueRemoved(IPointer pointer, T value);
}
