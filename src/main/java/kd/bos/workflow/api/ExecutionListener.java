package kd.bos.workflow.api;

/**
 * Listens to a process execution: called when the event it is registered for happens, and when
 * that step is withdrawn.
 */
public interface ExecutionListener {

    /**
     * Called on the event the listener is registered for; see getEventName.
     */
    void notify(AgentExecution execution);

    /** Called when the step is withdrawn; nothing to undo by default. */
    default void notifyByWithdraw(AgentExecution execution) {
    }
}
