package kd.bos.workflow.engine.impl.cfg;

/**
 * Collects listeners per lifecycle state and fires them when the transaction commits or rolls
 * back.
 */
public interface TransactionContext {

    /**
     * Processes the context when a transaction is committed.
     */
    void commit();

    /**
     * Processes the context when a transaction is rolled back.
     */
    void rollback();

    /**
     * Adds a listener that is notified at transaction lifecycle events.
     *
     * @param transactionState        the lifecycle event
     * @param transactionListener     code to execute on the command context during the lifecycle event
     */
    void addTransactionListener(TransactionState transactionState, TransactionListener transactionListener);
}
