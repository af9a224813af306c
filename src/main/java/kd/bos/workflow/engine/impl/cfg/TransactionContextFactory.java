package kd.bos.workflow.engine.impl.cfg;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Single-method interface; each call opens a fresh context tied to the command context that
 * started the transaction.
 */
@FunctionalInterface
public interface TransactionContextFactory {

    /**
     * Opens a {@link TransactionContext}, which will, when committing, call all {@link TransactionListener}s,
     * added with {@link TransactionContext#addTransactionListener(TransactionState, TransactionListener)}.
     *
     * @param commandContext  the command context that initiated the transaction action
     * @return the transaction context for the new transaction
     */
    TransactionContext openTransactionContext(CommandContext commandContext);

}
