/* Stand-in for the host platform: the message types' channels and the channel configuration's tag (msg_type, msg_channel); the chat-app calls are remote and recorded. */
package kd.bos.servicehelper.message;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.api.WeixinqyMessageInfo;

public class MessageServiceHelper {

	private MessageServiceHelper() {
	}

	/** The channels the message type (msg_type) sends through, comma separated; "" when the type is not configured. */
	public static String getChannelsByMsgTypeNum(String type) {
		DynamicObject row = QueryServiceHelper.queryOne("msg_type", "channels", new QFilter[] { new QFilter("number", "=", type) });
		return row == null || row.getString("channels") == null ? "" : row.getString("channels");
	}

	/** The tag of the account's channel configuration: it changes whenever a channel is added or changed. */
	public static String getHashTag(String accountId) {
		StringBuilder tag = new StringBuilder(accountId == null ? "" : accountId);
		for (DynamicObject row : QueryServiceHelper.query("msg_channel", "id,enable,serviceclass,modifydate", null)) {
			tag.append('|').append(row.getLong("id")).append(row.getBoolean("enable")).append(row.getString("serviceclass"))
					.append(row.getDate("modifydate") == null ? "" : row.getDate("modifydate").getTime());
		}
		return tag.toString();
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
