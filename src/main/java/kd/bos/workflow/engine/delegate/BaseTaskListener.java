package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * Common type of all task listeners, whatever way they are invoked.
 */
public interface BaseTaskListener extends Serializable {

}
