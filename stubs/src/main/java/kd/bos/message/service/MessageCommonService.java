/* Stand-in for the host platform: the message platform's common service. */
package kd.bos.message.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public interface MessageCommonService {

	/** Resends failed messages; the stand-in host sends nothing, so there are none. */
	default void handleFailMessages() {
	}
}
