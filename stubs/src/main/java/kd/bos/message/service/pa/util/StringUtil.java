/* Stand-in for the host platform: string helpers. */
package kd.bos.message.service.pa.util;

public class StringUtil {

	private StringUtil() {
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
