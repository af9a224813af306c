/* Stand-in for the host platform: JSON conversion with Jackson. */
package kd.bos.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

public class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONUtils() {
	}

	public static <T> T cast(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}

	public static String toString(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
