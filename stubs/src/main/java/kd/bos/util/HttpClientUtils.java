/* Stand-in for the host platform: HTTP calls to other systems (remote; records each call, answers with an empty JSON object). */
package kd.bos.util;

import java.io.IOException;
import java.util.Map;
import kd.bos.framework.StandInRecorder;

public class HttpClientUtils {

	private HttpClientUtils() {
	}

	public static String postjson(String url, Map<String, String> headers, String body) throws IOException {
		StandInRecorder.record("http.post", url, headers, body);
		return "{}";
	}

	public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
		StandInRecorder.record("http.get", url, headers, params);
		return "{}";
	}
}
