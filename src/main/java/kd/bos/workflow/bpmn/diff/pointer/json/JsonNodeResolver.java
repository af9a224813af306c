package kd.bos.workflow.bpmn.diff.pointer.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Resolves a token against a JSON node: a field of an object, or an element of an array when the
 * token is an index without leading zeros.
 */
public final class JsonNodeResolver extends TokenResolver<JsonNode> {

	public JsonNodeResolver(ReferenceToken token) {
		super(token);
	}

	@Override
	public JsonNode get(JsonNode node) {
		// Scalars and null have no children.
		if (node == null || !node.isContainerNode()) {
			return null;
		}
		String raw = token.getRaw();
		if (node.isObject()) {
			return node.get(raw);
		}
		int index = arrayIndexFor(raw);
		// An index past the end of the array also gives null.
		return index < 0 ? null : node.get(index);
	}

	private static int arrayIndexFor(String raw) {
		// Only plain indexes are accepted: "", "01" and "-1" give -1, so no element.
		if (raw.isEmpty() || (raw.length() > 1 && raw.charAt(0) == '0')) {
			return -1;
		}
		for (int i = 0; i < raw.length(); i++) {
			if (!Character.isDigit(raw.charAt(i))) {
				return -1;
			}
		}
		// Digits beyond the int range, such as "2147483648", also give -1.
		try {
			return Integer.parseInt(raw);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
