/* Stand-in for the host platform: the enterprise chat app's to-do sender (remote; records each to-do). */
package kd.bos.message.service.handler;

import java.util.Map;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.WeixinqyMessageInfo;

public class WeixinqyHandler {

	private WeixinqyHandler() {
	}

	public static Map<String, Object> dealTodo(WeixinqyMessageInfo info) {
		return StandInRecorder.record("weixinqy.todo", info);
	}
}
