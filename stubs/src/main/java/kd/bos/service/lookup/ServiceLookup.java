/* Stand-in for the host platform: finds the app that hosts a service; every app runs in this process. */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public class ServiceLookup {

	private static final DispatchService LOCAL = ServiceLookup::invokeLocal;

	private ServiceLookup() {
	}

	public static String getServiceAppId(String appId) {
		return appId;
	}

	public static Object lookup(Class<?> serviceClass, String appId) {
		return LOCAL;
	}

	/** Calls the method of that name and parameter count on the service from the host registry. */
	public static Object invokeLocal(String factoryName, String serviceName, String methodName, Object... params) {
		Object service = ServiceFactory.getService(serviceName);
		int count = params == null ? 0 : params.length;
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == count) {
				try {
					return method.invoke(service, params);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					throw new KDException(cause, BosErrorCode.systemError, String.valueOf(cause));
				} catch (IllegalAccessException | IllegalArgumentException e) {
					continue;
				}
			}
		}
		throw new KDException(BosErrorCode.systemError, "method not found: " + serviceName + "." + methodName);
	}
}
