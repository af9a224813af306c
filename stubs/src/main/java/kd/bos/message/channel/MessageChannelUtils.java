/* Stand-in for the host platform: the configured message channels (msg_channel). */
package kd.bos.message.channel;

import java.util.HashMap;
import java.util.Map;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MessageChannelUtils {

	private MessageChannelUtils() {
	}

	public static MsgChannelInfo getChannelConfig(String channel) {
		return MsgServiceCache.getMsgChannel(channel);
	}

	public static Map<String, Object> getChannelRetryConfig(String channel) {
		return new HashMap<>();
	}

	public static boolean isOnlyEmailChannel(String channel) {
		return MessageChannels.EMAIL.getNumber().equals(channel);
	}
}
