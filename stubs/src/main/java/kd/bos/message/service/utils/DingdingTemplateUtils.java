/* Stand-in for the host platform: the chat app's process templates (remote; none). */
package kd.bos.message.service.utils;

import java.util.HashMap;
import java.util.Map;

public class DingdingTemplateUtils {

	private DingdingTemplateUtils() {
	}

	public static Map<String, Object> getDingTplCode(String entityName) {
		return new HashMap<>();
	}
}
