/* Stand-in for the host platform: text helpers; objects count as blank when null or their text is blank. */
package kd.bos.dataentity.utils;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean contains(String text, String part) {
		return text != null && part != null && text.contains(part);
	}

	public static boolean startsWith(String text, String prefix) {
		return org.apache.commons.lang3.StringUtils.startsWith(text, prefix);
	}

	public static String substring(String text, int start, int end) {
		return org.apache.commons.lang3.StringUtils.substring(text, start, end);
	}

	public static String join(Object[] values, char separator) {
		return org.apache.commons.lang3.StringUtils.join(values, separator);
	}

	public static String join(Object[] values, String separator) {
		return org.apache.commons.lang3.StringUtils.join(values, separator);
	}

	public static String[] split(String text, String separators) {
		return org.apache.commons.lang3.StringUtils.split(text, separators);
	}

	public static String[] split(String text, String separators, int max) {
		return org.apache.commons.lang3.StringUtils.split(text, separators, max);
	}
}
