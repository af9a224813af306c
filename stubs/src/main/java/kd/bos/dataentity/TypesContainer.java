/* Stand-in for the host platform: loads classes by name and creates (singleton) instances of them. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getOrRegister(String className) {
		return (Class<T>) TYPES.computeIfAbsent(className, n -> {
			try {
				return Class.forName(n, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Class not found: " + n, e);
			}
		});
	}

	public static <T> T createInstance(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an instance of " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		return (T) createInstance(getOrRegister(className));
	}

	@SuppressWarnings("unchecked")
	public static <T> T getOrRegisterSingletonInstance(String className) {
		return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
	}
}
