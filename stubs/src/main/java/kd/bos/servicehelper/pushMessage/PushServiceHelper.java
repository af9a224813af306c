/* Stand-in for the host platform: pushes actions to users' browsers (remote; records each push). */
package kd.bos.servicehelper.pushMessage;

import java.util.List;
import kd.bos.framework.StandInRecorder;

public class PushServiceHelper {

	private PushServiceHelper() {
	}

	public static void sendWebSocketAction(String action, List<Object> params, List<String> userIds) {
		StandInRecorder.record("websocket", action, params, userIds);
	}
}
