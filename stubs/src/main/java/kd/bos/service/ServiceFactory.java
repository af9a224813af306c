/* Stand-in for the host platform: the host's service registry: host services by their stand-ins, app services from the engine's own registry. */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.schedule.server.LocalJobDispatcher;

public class ServiceFactory {

	private static final Map<String, Object> HOST_SERVICES = new ConcurrentHashMap<>();

	static {
		HOST_SERVICES.put("JobDispatcher", new LocalJobDispatcher());
		HOST_SERVICES.put("PermissionService", new kd.bos.permission.api.PermissionService() {
		});
		HOST_SERVICES.put("MetadataService", new kd.bos.service.metadata.MetadataService() {
		});
		HOST_SERVICES.put("MessageCommonService", new kd.bos.message.service.MessageCommonService() {
		});
		HOST_SERVICES.put("NoCodeRuntimeService", new kd.bos.nocode.NoCodeRuntimeService() {
		});
	}

	private ServiceFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> clazz) {
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		Object service = HOST_SERVICES.get(serviceName);
		if (service != null) {
			return service;
		}
		return kd.bos.workflow.service.impl.ServiceFactory.getService(serviceName);
	}
}
