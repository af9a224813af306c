/* Stand-in for the host platform: the pages of the current session; the stand-in host shows no pages. */
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {

	private static final SessionManager CURRENT = new SessionManager();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getViewNoPlugin(String pageId) {
		return null;
	}
}
