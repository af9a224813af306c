/* Stand-in for the host platform: keeps the failed and sent messages of a send (recorded). */
package kd.bos.message.service.utils;

import java.util.Map;
import kd.bos.framework.StandInRecorder;

public class FailMessageUtil {

	private FailMessageUtil() {
	}

	public static void dealFailMessage(Map<String, Object> failMessages, Map<Long, ?> successMessages) {
		StandInRecorder.record("failmessage", failMessages, successMessages);
	}
}
