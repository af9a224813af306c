/* Stand-in for the host platform: formats an error code's message with its arguments. */
package kd.bos.exception;

public class KDExceptionKit {

	private KDExceptionKit() {
	}

	public static String formatErrorMessage(ErrorCode errorCode, Object... args) {
		if (errorCode == null) {
			return null;
		}
		String message = errorCode.getMessage();
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		try {
			return String.format(message, args);
		} catch (RuntimeException e) {
			return message;
		}
	}
}
