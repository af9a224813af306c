package kd.bos.workflow.bpmn.diff.enumeration;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The JSON type of a node.
 */
public enum NodeType {

	ARRAY, BOOLEAN, NULL, NUMBER, OBJECT, STRING;

	/**
	 * Missing nodes count as null; binary and POJO nodes, which a parsed model never holds, as
	 * strings.
	 */
	public static NodeType getNodeType(JsonNode node) {
		// A Java null, a JSON null and a missing node are all NULL, so comparisons treat them as
		// one type.
		if (node == null || node.isNull() || node.isMissingNode()) {
			return NULL;
		}
		if (node.isArray()) {
			return ARRAY;
		}
		if (node.isObject()) {
			return OBJECT;
		}
		if (node.isBoolean()) {
			return BOOLEAN;
		}
		if (node.isNumber()) {
			return NUMBER;
		}
		return STRING;
	}
}
