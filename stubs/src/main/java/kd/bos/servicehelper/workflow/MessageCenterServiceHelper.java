/* Stand-in for the host platform: the platform's door to the workflow engine's message centre. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

	private static final String SERVICE = "MessageCenterService";

	private MessageCenterServiceHelper() {
	}

	public static void sendMessage(MessageInfo messageInfo) {
		ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", SERVICE, "sendMessage", messageInfo);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
		return (Map<String, Object>) ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", SERVICE, "batchSendMessages",
				messageInfos);
	}

	public static String getChannelsOfMsgType(String type) {
		return (String) ServiceLookup.invokeLocal("kd.bos.service.ServiceFactory", SERVICE, "getChannelsOfMsgType", type);
	}
}
