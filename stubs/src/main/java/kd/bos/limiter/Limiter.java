/* Stand-in for the host platform: the request limiter; no limits are configured in the stand-in host. */
package kd.bos.limiter;

public class Limiter {

	private Limiter() {
	}

	public static void checkAndRecord(String key) {
	}
}
