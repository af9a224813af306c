/* Stand-in for the host platform: message helpers: templates (none configured) and text helpers. */
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class MessageUtils {

	private MessageUtils() {
	}

	public static String getExceptionStacktrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static Map<String, Object> getMessageTemplateLocalByNumber(String number) {
		return new HashMap<>();
	}

	public static Map<String, Object> getMessageTemplateInfo(Object tplId, String type, String channel, String scene, String entityNumber) {
		return new HashMap<>();
	}
}
