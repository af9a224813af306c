/* Stand-in for the host platform: calls services of other apps: platform (BOS) services run in process, services of business clouds are remote (recorded, no result). */
package kd.bos.servicehelper;

import kd.bos.framework.StandInRecorder;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
		return ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", serviceName, methodName, params);
	}

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
		return ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", serviceName, methodName, params);
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		StandInRecorder.record("bizservice", cloudId, appId, serviceName, methodName, params);
		return null;
	}

	public static Object invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
		StandInRecorder.record("service", factoryName, appId, serviceName, methodName, params);
		return null;
	}
}
