/*
 * Holds the string key "property" in a class that cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.cmd.model;

public class IDynamicPartialEntityConstants {

	private IDynamicPartialEntityConstants() {
	}

	public static final String PROPERTY = "property";

}
