/*
 * Contract for queuing pending Runnable operations and taking them one at a time.
 */
package kd.bos.workflow.engine.impl.runtime;

public interface Agenda {

    boolean isEmpty();

    Runnable getNextOperation();

    void planOperation(Runnable operation);

    void emptyOperation();

}
