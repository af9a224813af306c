/* Stand-in for the host platform: calls a named service's method in the app that hosts it. */
package kd.bos.service;

public interface DispatchService {

	Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
