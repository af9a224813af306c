/* Stand-in for the host platform: string helpers. */
package kd.bos.util;

public class StringUtils {

	private StringUtils() {
	}

	public static String getEmpty() {
		return "";
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
