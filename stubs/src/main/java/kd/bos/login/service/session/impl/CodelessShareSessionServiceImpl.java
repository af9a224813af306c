/* Stand-in for the host platform: the no-code shared sessions (none in the stand-in host). */
package kd.bos.login.service.session.impl;

public class CodelessShareSessionServiceImpl {

	public boolean isNocodeShareSession(String sessionId) {
		return false;
	}
}
