/* Stand-in for the host platform: the monitor's runtime exception. */
package kd.bos.monitor.log;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}
}
