/* Stand-in for the host platform: the users' stored hand-written signatures; none in the stand-in host. */
package kd.bos.servicehelper.portal;

public class HandWrittenSignServiceHelper {

	private HandWrittenSignServiceHelper() {
	}

	public static String getHandWrittenSign(long userId) {
		return "";
	}
}
