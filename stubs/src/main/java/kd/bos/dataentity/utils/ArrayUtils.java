/* Stand-in for the host platform: array helpers. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static Object[] clone(Object[] array) {
		return array == null ? null : array.clone();
	}

	public static boolean contains(Object[] array, Object value) {
		if (array == null) {
			return false;
		}
		for (Object o : array) {
			if (Objects.equals(o, value)) {
				return true;
			}
		}
		return false;
	}
}
