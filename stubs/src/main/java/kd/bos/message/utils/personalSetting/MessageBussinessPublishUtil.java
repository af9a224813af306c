/* Stand-in for the host platform: publishes message-centre business messages (remote; records each). */
package kd.bos.message.utils.personalSetting;

import kd.bos.framework.StandInRecorder;

public class MessageBussinessPublishUtil {

	private MessageBussinessPublishUtil() {
	}

	public static void publishBizMessage(MessageBussinessInfo info) {
		StandInRecorder.record("msgbiz", info);
	}
}
