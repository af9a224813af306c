/*
 * Callback hook taking a command context; its default does nothing.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public interface IOperationCallback {

	default void callback(CommandContext commandContext) {
	}
}
