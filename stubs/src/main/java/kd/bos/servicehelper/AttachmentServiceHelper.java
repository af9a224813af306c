/* Stand-in for the host platform: attachment URL helpers. */
package kd.bos.servicehelper;

public class AttachmentServiceHelper {

	private AttachmentServiceHelper() {
	}

	/** The URL without its version parameter ("?v=..."). */
	public static String removeUrlVersion(String url) {
		if (url == null) {
			return null;
		}
		int i = url.indexOf("?v=");
		return i < 0 ? url : url.substring(0, i);
	}

	public static String getEncreptURL(String url) {
		return url;
	}
}
