/* Stand-in for the host platform: the session's CSRF token (no sessions in the stand-in host). */
package kd.bos.session;

public class SessionManager {

	private SessionManager() {
	}

	public static String getCSRFTokenValue(String globalSessionId) {
		return "";
	}
}
