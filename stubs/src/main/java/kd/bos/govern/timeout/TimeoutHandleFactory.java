/* Stand-in for the host platform: marks the current request for the governance timeout check (no check in the stand-in host). */
package kd.bos.govern.timeout;

public class TimeoutHandleFactory {

	private static final ThreadLocal<Boolean> MARKER = new ThreadLocal<>();
	private static final TimeoutHandleFactory INSTANCE = new TimeoutHandleFactory();

	public static TimeoutHandleFactory get() {
		return INSTANCE;
	}

	public void doTimeoutMarker(boolean marker) {
		MARKER.set(marker);
	}
}
