/* Stand-in for the host platform: a failed statement on the embedded database. */
package kd.bos.db.impl;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
