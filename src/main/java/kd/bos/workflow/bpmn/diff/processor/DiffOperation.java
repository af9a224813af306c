/*
 * Holds one change found while diffing: its kind, the pointer to where it happened, and the old
 * and new values. An instance made with the no-argument constructor serves as a factory. Its add,
 * remove and replace methods ignore that instance's fields and each return a fresh operation, with
 * oldValue null for ADD and value null for REMOVE.
 */
package kd.bos.workflow.bpmn.diff.processor;

import kd.bos.workflow.bpmn.diff.enumeration.DiffOperationType;
import kd.bos.workflow.bpmn.diff.pointer.IPointer;

/**
 * diff,merge过程中的操作
 */
public final class DiffOperation<T> {

    private DiffOperationType type;

    private IPointer path;

    private T oldValue;

    private T value;

    /**
     * Leaves every field null, type included; this package uses such an instance only as the
     * factory template.
     */
    protected DiffOperation() {
    }

    protected DiffOperation(DiffOperationType type, IPointer path, T oldValue, T value) {
        this.type = type;
        this.oldValue = oldValue;
        this.path = path;
        this.value = value;
    }

    public DiffOperation<T> add(IPointer path, T value) {
        return new DiffOperation<>(DiffOperationType.ADD, path, null, value);
    }

    public DiffOperation<T> remove(IPointer path, T oldValue) {
        return new DiffOperation<>(DiffOperationType.REMOVE, path, oldValue, null);
    }

    public DiffOperation<T> replace(IPointer path, T oldValue, T value) {
        return new DiffOperation<>(DiffOperationType.REPLACE, path, oldValue, value);
    }

    protected IPointer getPath() {
        return this.path;
    }

    protected void setPath(IPointer path) {
        this.path = path;
    }

    protected T getOldValue() {
        return this.oldValue;
    }

    protected void setOldValue(T oldValue) {
        this.oldValue = oldValue;
    }

    protected T getValue() {
        return this.value;
    }

    protected void setValue(T value) {
        this.value = value;
    }

    protected DiffOperationType getType() {
        return this.type;
    }

}
