/* Stand-in for the host platform: reverse-proxy URL helpers. */
package kd.bos.util;

public class RevProxyUtil {

	private RevProxyUtil() {
	}

	/** The URL with one trailing slash. */
	public static String addSlash(String url) {
		if (url == null) {
			return null;
		}
		return url.endsWith("/") ? url : url + "/";
	}
}
