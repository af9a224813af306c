package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Callback registered per TransactionState; it receives the command context that started the
 * transaction.
 */
@FunctionalInterface
public interface TransactionListener {

    /**
     * Executes the code associated with a particular lifecycle event.
     *
     * @param commandContext the command context that initiated the context action
     */
    void execute(CommandContext commandContext);
}
