/* Stand-in for the host platform: the public chat account's sender (remote; records each message). */
package kd.bos.message.service.handler;

import java.util.Map;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.WeixinqyMessageInfo;

public class WeixinqyPublicHandler {

	private WeixinqyPublicHandler() {
	}

	public static Map<String, Object> sendMessage(WeixinqyMessageInfo info) {
		return StandInRecorder.record("weixinqypublic.message", info);
	}

	public static Map<String, Object> dealMessage(WeixinqyMessageInfo info) {
		return StandInRecorder.record("weixinqypublic.deal", info);
	}
}
