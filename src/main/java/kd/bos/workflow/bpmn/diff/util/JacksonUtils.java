package kd.bos.workflow.bpmn.diff.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Jackson helpers of the model diff.
 */
public final class JacksonUtils {

	/**
	 * Decimals are normalized when nodes are made, so 1.50 is held as 1.5.
	 */
	private static final JsonNodeFactory FACTORY = JsonNodeFactory.withExactBigDecimals(false);

	private JacksonUtils() {
	}

	/**
	 * A mapper that reads decimals as BigDecimal, so values keep their precision through a diff.
	 */
	public static ObjectMapper newMapper() {
		return new ObjectMapper().setNodeFactory(FACTORY)
				.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
				.enable(SerializationFeature.INDENT_OUTPUT);
	}

	/**
	 * A deep copy of the node; null stays null.
	 */
	public static JsonNode copyNode(JsonNode node) {
		// Changes to the copy never reach the original.
		return node == null ? null : node.deepCopy();
	}

	public static ObjectNode copyObjectNode(ObjectNode node) {
		return node == null ? null : node.deepCopy();
	}
}
