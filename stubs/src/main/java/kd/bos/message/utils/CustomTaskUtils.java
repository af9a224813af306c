/* Stand-in for the host platform: builds the result map of a custom-task call. */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

public class CustomTaskUtils {

	private CustomTaskUtils() {
	}

	public static Map<String, Object> getResult(Boolean success, String description) {
		Map<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("description", description);
		return result;
	}

	public static Map<String, Object> getResult(Boolean success, String description, String data) {
		Map<String, Object> result = getResult(success, description);
		result.put("data", data);
		return result;
	}
}
