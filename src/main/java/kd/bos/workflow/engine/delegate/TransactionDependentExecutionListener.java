package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * Execution listener that runs only when the surrounding transaction ends.
 */
public interface TransactionDependentExecutionListener extends Serializable {

}
