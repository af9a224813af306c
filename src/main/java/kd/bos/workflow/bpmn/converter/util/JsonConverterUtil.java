package kd.bos.workflow.bpmn.converter.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reading the designer's JSON: a shape has "resourceId", "stencil": {"id"} and "properties"; a
 * property is read from the properties of the node given.
 */
public class JsonConverterUtil {

	/**
	 * Shared by all callers; used here only to parse text nodes.
	 */
	protected static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * The property of the node's "properties", or null when there is none.
	 */
	public static JsonNode getProperty(String name, JsonNode objectNode) {
		JsonNode propertyNode = null;
		if (objectNode != null && objectNode.get("properties") != null) {
			JsonNode propertiesNode = objectNode.get("properties");
			propertyNode = propertiesNode.get(name);
		}
		return propertyNode;
	}

	/**
	 * The property as text; null when it is missing or JSON null.
	 */
	public static String getPropertyValueAsString(String name, JsonNode objectNode) {
		JsonNode propertyNode = getProperty(name, objectNode);
		if (propertyNode != null && !propertyNode.isNull()) {
			// Objects and arrays come back as their JSON text, e.g. {"a":1}. Scalars come back as
			// their text, e.g. 5 gives "5".
			return propertyNode.isContainerNode() ? propertyNode.toString() : propertyNode.asText();
		}
		return null;
	}

	public static boolean getPropertyValueAsBoolean(String name, JsonNode objectNode) {
		return getPropertyValueAsBoolean(name, objectNode, false);
	}

	/**
	 * A boolean property, or the text "true"/"yes"; the default when the property is missing.
	 */
	public static boolean getPropertyValueAsBoolean(String name, JsonNode objectNode, boolean defaultValue) {
		JsonNode propertyNode = getProperty(name, objectNode);
		if (propertyNode == null || propertyNode.isNull()) {
			return defaultValue;
		}
		if (propertyNode.isBoolean()) {
			return propertyNode.booleanValue();
		}
		// Any other text, and any number, gives false: "1" and 1 are both false, while "YES" is
		// true.
		String value = propertyNode.asText();
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
	}

	/**
	 * A field of the node itself (not of its properties) as text; null when missing.
	 */
	public static String getValueAsString(String name, JsonNode objectNode) {
		if (objectNode == null) {
			return null;
		}
		JsonNode propertyNode = objectNode.get(name);
		if (propertyNode != null && !propertyNode.isNull()) {
			return propertyNode.isContainerNode() ? propertyNode.toString() : propertyNode.asText();
		}
		return null;
	}

	/**
	 * A node that holds its JSON as text is parsed; any other node is returned as it is.
	 */
	public static JsonNode validateIfNodeIsTextual(JsonNode node) {
		// Empty text and text that does not parse are returned as they are. For example, "[1,2]"
		// becomes an array node, but "abc" comes back unchanged.
		if (node != null && !node.isNull() && node.isTextual() && !node.asText().isEmpty()) {
			try {
				return objectMapper.readTree(node.asText());
			} catch (Exception e) {
				return node;
			}
		}
		return node;
	}

	/**
	 * objectNode must not be null. A shape without "stencil" or without its "id" gives null.
	 */
	public static String getStencilId(JsonNode objectNode) {
		String stencilId = null;
		JsonNode stencilNode = objectNode.get("stencil");
		if (stencilNode != null && stencilNode.get("id") != null) {
			stencilId = stencilNode.get("id").asText();
		}
		return stencilId;
	}

	/**
	 * The id of the element of a shape: its "overrideid" property when set, else its resource id.
	 */
	public static String getElementId(JsonNode objectNode) {
		String elementId = getPropertyValueAsString("overrideid", objectNode);
		// An empty "overrideid" counts as unset and falls back to "resourceId"; objectNode must
		// not be null.
		if (elementId != null && !elementId.isEmpty()) {
			return elementId;
		}
		JsonNode resourceId = objectNode.get("resourceId");
		return resourceId == null ? null : resourceId.asText();
	}
}
