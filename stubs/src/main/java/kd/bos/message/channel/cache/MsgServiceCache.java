/* Stand-in for the host platform: the configured message channels; the stand-in host configures none. */
package kd.bos.message.channel.cache;

import kd.bos.message.channel.model.MsgChannelInfo;

public class MsgServiceCache {

	private MsgServiceCache() {
	}

	public static MsgChannelInfo getMsgChannel(String type) {
		return null;
	}
}
