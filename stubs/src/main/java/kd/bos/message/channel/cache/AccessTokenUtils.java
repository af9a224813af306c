/* Stand-in for the host platform: access tokens of chat apps (remote; none without the app). */
package kd.bos.message.channel.cache;

import kd.bos.framework.StandInRecorder;

public class AccessTokenUtils {

	private AccessTokenUtils() {
	}

	public static String getAccessToken(String type, String appId, String appSecret, String corpId) {
		StandInRecorder.record("accesstoken", type, appId);
		return null;
	}
}
