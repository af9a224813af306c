/* Stand-in for the host platform: the text-message sender (remote; records each message). */
package kd.bos.message.service.handler;

import java.util.Map;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.ShortMessageInfo;

public class MessageHandler {

	private MessageHandler() {
	}

	public static Map<String, Object> sendShortMessage(ShortMessageInfo info) {
		return StandInRecorder.record("sms", info);
	}

	public static Map<String, Object> sendShortMessage(ShortMessageInfo info, Map<String, Object> params) {
		return StandInRecorder.record("sms", info, params);
	}
}
