/* Stand-in for the host platform: calls platform services of an app; every app runs in this process. */
package kd.bos.login.service;

import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
		return ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", serviceName, methodName, params);
	}
}
