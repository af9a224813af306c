/* Stand-in for the host platform: string helpers of the ORM. */
package kd.bos.orm.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
