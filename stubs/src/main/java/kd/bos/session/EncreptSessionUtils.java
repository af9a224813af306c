/* Stand-in for the host platform: adds the session to URLs (no sessions in the stand-in host). */
package kd.bos.session;

public class EncreptSessionUtils {

	private EncreptSessionUtils() {
	}

	public static String encryptSession(String url) {
		return url;
	}
}
