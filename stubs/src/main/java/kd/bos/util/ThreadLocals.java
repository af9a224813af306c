/* Stand-in for the host platform: creates thread-locals the platform clears between requests. */
package kd.bos.util;

public class ThreadLocals {

	private ThreadLocals() {
	}

	public static <T> ThreadLocal<T> create() {
		return new ThreadLocal<>();
	}
}
