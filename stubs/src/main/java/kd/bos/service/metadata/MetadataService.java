/* Stand-in for the host platform: serves form metadata to clients. */
package kd.bos.service.metadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public interface MetadataService {

	/** The client metadata of a form as JSON; the stand-in host has no client forms, so it is empty. */
	default String loadClientFormMeta(String formId) {
		return "{}";
	}
}
