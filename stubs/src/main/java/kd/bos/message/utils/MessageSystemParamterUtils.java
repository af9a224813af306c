/* Stand-in for the host platform: the message system parameters (defaults). */
package kd.bos.message.utils;

public class MessageSystemParamterUtils {

	private MessageSystemParamterUtils() {
	}

	public static boolean showSubmitLog() {
		return true;
	}

	public static String getTaskType() {
		return "";
	}
}
