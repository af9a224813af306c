/* Stand-in for the host platform: a data entity was used against its type (e.g. a property it does not have). */
package kd.bos.dataentity.exception;

public class ORMDesignException extends OrmException {

	private static final long serialVersionUID = 1L;

	public ORMDesignException(String message) {
		super(message);
	}
}
