/* Stand-in for the host platform: JSON (Jackson) and Base64 (Java serialization) conversion of values. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** With indent the JSON is written over indented lines. */
	public static String toJsonString(Object value, boolean indent) {
		if (!indent) {
			return toJsonString(value);
		}
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<?> itemType) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, itemType));
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static String serializeToBase64(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject((Serializable) value);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
