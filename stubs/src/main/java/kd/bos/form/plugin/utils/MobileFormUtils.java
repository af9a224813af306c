/* Stand-in for the host platform: the mobile bill summaries; none configured in the stand-in host. */
package kd.bos.form.plugin.utils;

import java.util.HashMap;
import java.util.Map;

public class MobileFormUtils {

	private MobileFormUtils() {
	}

	public static Map<String, String> getBillSummarys(String entityNumber) {
		return new HashMap<>();
	}
}
