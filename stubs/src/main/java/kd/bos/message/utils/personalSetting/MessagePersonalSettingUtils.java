/* Stand-in for the host platform: the personal message settings switch. */
package kd.bos.message.utils.personalSetting;

public class MessagePersonalSettingUtils {

	private MessagePersonalSettingUtils() {
	}

	public static boolean enablePersonalSettingCache() {
		return false;
	}
}
