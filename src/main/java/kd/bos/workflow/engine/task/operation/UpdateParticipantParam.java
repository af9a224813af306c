package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;

/**
 * A request to change the participants of tasks.
 */
public class UpdateParticipantParam implements Serializable {

	/**
	 * Declares no fields, so an instance carries nothing beyond its type.
	 */
	private static final long serialVersionUID = 1L;


}
