/* Stand-in for the host platform: the platform's base runtime exception carrying an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected ErrorCode errorCode;
	protected Object[] args;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(KDExceptionKit.formatErrorMessage(errorCode, args));
		this.errorCode = errorCode;
		this.args = args;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(KDExceptionKit.formatErrorMessage(errorCode, args), cause);
		this.errorCode = errorCode;
		this.args = args;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Object[] getArgs() {
		return args;
	}

	/** The message followed by the stack trace. */
	public String getStackTraceMessage() {
		java.io.StringWriter sw = new java.io.StringWriter();
		printStackTrace(new java.io.PrintWriter(sw));
		return sw.toString();
	}
}
