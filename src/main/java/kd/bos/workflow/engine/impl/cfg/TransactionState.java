package kd.bos.workflow.engine.impl.cfg;

/**
 * describing the lifecycle events of a transaction.
 */
public enum TransactionState {

    /**
     * Events after the transaction has finished.
     */
    COMMITTED,
    ROLLED_BACK,
    /**
     * Events while commit or rollback is still in progress.
     */
    COMMITTING,
    ROLLINGBACK

}
