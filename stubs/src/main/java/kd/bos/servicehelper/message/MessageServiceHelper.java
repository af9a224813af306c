/* Stand-in for the host platform: the message platform's chat-app calls (remote; records each call). */
package kd.bos.servicehelper.message;

import java.util.Map;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.WeixinqyMessageInfo;

public class MessageServiceHelper {

	private MessageServiceHelper() {
	}

	/** The channels configured for a message type; none are configured in the stand-in host. */
	public static String getChannelsByMsgTypeNum(String type) {
		return "";
	}

	/** The account's tag used in message links. */
	public static String getHashTag(String accountId) {
		return accountId == null ? "" : accountId;
	}

	public static Map<String, Object> dingdingTodo(DingdingTodoInfo info) {
		return StandInRecorder.record("dingding.todo", info);
	}

	public static Map<String, Object> dingdingMessage(DingdingMessageInfo info) {
		return StandInRecorder.record("dingding.message", info);
	}

	public static Map<String, Object> dingdingUpdateProcessInstanceState(String state, String processInstanceId) {
		return StandInRecorder.record("dingding.state", state, processInstanceId);
	}

	public static Map<String, Object> sendWeixinqyMessage(WeixinqyMessageInfo info) {
		return StandInRecorder.record("weixinqy.message", info);
	}
}
