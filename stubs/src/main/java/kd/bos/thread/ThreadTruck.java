/* Stand-in for the host platform: values carried along with the current thread. */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

	private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private ThreadTruck() {
	}

	public static Object get(Object key) {
		return VALUES.get().get(key);
	}

	public static void put(Object key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object remove(Object key) {
		return VALUES.get().remove(key);
	}
}
