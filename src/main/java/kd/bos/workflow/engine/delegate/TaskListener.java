package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;

/**
 * Listener called on the events of a task (create, complete, ...). Only notify is required; the
 * withdraw and after-handling callbacks do nothing unless overridden.
 */
public interface TaskListener extends BaseTaskListener {

	/**
	 * The only abstract method, so a listener can be written as a lambda.
	 */
	void notify(AgentTask task);

	/**
	 * Called when the task is withdrawn; does nothing by default.
	 */
	default void notifyByWithdraw(AgentTask task) {
	}

	/**
	 * Whether the task may be withdrawn; true unless the listener says otherwise.
	 */
	default boolean canWithdraw(AgentTask task) {
		// A listener returns false here to refuse the withdrawal.
		return true;
	}

	/**
	 * Called after the command that handled the task has closed.
	 */
	default void afterHandleTask(AgentTask task, String eventName, Map<String, Object> params) {
	}
}
