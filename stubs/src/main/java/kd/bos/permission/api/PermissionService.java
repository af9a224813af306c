/* Stand-in for the host platform: the permission service. */
package kd.bos.permission.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public interface PermissionService {

	/** Whether the entity of that app needs no permission check; the stand-in host checks every entity. */
	default boolean notNeedCheckPermForEntityInApp(String appId, String entityNumber) {
		return false;
	}
}
