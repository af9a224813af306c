package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * Properties of one delegation carried by a task delegate event.
 */
public class DelegateTaskEventProperties implements Serializable {

	/**
	 * Stays 1 because the class declares no fields to serialise.
	 */
	private static final long serialVersionUID = 1L;

}
