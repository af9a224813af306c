package kd.bos.workflow.engine.delegate;

/**
 * Task listener that runs only when the surrounding transaction ends.
 */
public interface TransactionDependentTaskListener extends BaseTaskListener {

}
