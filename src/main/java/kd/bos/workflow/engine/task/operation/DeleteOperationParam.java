package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;

/**
 * A request to delete tasks.
 */
public class DeleteOperationParam implements Serializable {

	/**
	 * Declares no fields, so an instance carries nothing beyond its type.
	 */
	private static final long serialVersionUID = 1L;


}
