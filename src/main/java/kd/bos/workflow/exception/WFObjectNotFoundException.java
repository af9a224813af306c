/*
 * Engine exception for a missing object that can record the object's class. Constructors that take
 * a class chain into the three-argument one, which passes the message and cause to the parent. It
 * is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFObjectNotFoundException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	/** The class of the object that was not found. */
	  private Class<?> objectClass;

	  public WFObjectNotFoundException(String message) {
	    super(message);
	  }

	public WFObjectNotFoundException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public WFObjectNotFoundException(String message, Class<?> objectClass) {
	    this(message, objectClass, null);
	  }

	  public WFObjectNotFoundException(Class<?> objectClass) {
	    // The message is null here, so the engine error code is formatted with a null argument.
	    this(null, objectClass, null);
	  }

	  public WFObjectNotFoundException(String message, Class<?> objectClass, Throwable cause) {
	    super(message, cause);
	    this.objectClass = objectClass;
	  }

	  /**
	   * Returns null when the exception was built through the message-only constructor or the
	   * error-code constructor.
	   */
	  public Class<?> getObjectClass() {
	    return objectClass;
	  }

		public boolean needsRetry() {
			return false;
		}
}
