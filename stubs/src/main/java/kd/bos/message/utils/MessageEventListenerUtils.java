/* Stand-in for the host platform: notifies message listeners (remote; records) and calculates message content through the business plug-in. */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;
import kd.bos.framework.StandInRecorder;

public class MessageEventListenerUtils {

	private MessageEventListenerUtils() {
	}

	public static void subscribeMsgResult(String appId, String listener, MessageEventType type, Long msgId, Map<String, Object> params) {
		StandInRecorder.record("msgevent", appId, listener, type, msgId, params);
	}

	/** The content a business plug-in calculates; no plug-in is registered in the stand-in host. */
	public static Map<String, Object> calculateMessageContent(String bizPlugin, Map<String, Object> params) {
		return new HashMap<>();
	}
}
