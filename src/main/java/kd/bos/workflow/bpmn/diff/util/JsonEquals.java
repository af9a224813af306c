/*
 * A single Guava Equivalence for JSON trees, used through getInstance. Comparing and hashing first
 * classify both nodes by NodeType; numbers, arrays and objects get their own rules and all other
 * nodes fall back to the node's own equals and hashCode. The hash is built to match equality:
 * equal numbers hash alike and field order does not change an object's hash.
 */
package kd.bos.workflow.bpmn.diff.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Equivalence;

import java.util.Iterator;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.enumeration.NodeType;

/**
 * Equality of JSON values: numbers are equal when their values are (1 and 1.0), objects when they
 * have the same fields with equal values in any order, arrays when their elements are equal in
 * order.
 */
public final class JsonEquals extends Equivalence<JsonNode> {

	private static final JsonEquals INSTANCE = new JsonEquals();

	private JsonEquals() {
	}

	public static Equivalence<JsonNode> getInstance() {
		return INSTANCE;
	}

	@Override
	protected boolean doEquivalent(JsonNode a, JsonNode b) {
		NodeType typeA = NodeType.getNodeType(a);
		if (typeA != NodeType.getNodeType(b)) {
			return false;
		}
		switch (typeA) {
		case NUMBER:
			// Compares by value, not by scale: 1 and 1.0 give BigDecimal 1 and 1.0, and compareTo
			// returns 0.
			return a.decimalValue().compareTo(b.decimalValue()) == 0;
		case ARRAY:
			return arrayEquals(a, b);
		case OBJECT:
			return objectEquals(a, b);
		default:
			return a.equals(b);
		}
	}

	@Override
	protected int doHash(JsonNode t) {
		switch (NodeType.getNodeType(t)) {
		case NUMBER:
			// BigDecimal's hashCode depends on scale, so 1.0 is stripped to 1 first to hash like
			// 1.
			return t.decimalValue().stripTrailingZeros().hashCode();
		case ARRAY:
			int arrayHash = 31;
			for (JsonNode element : t) {
				arrayHash = 31 * arrayHash + doHash(element);
			}
			return arrayHash;
		case OBJECT:
			int objectHash = 0;
			Iterator<Map.Entry<String, JsonNode>> fields = t.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// Summing the per-field hashes makes the result the same whatever order the fields
				// come in.
				objectHash += field.getKey().hashCode() ^ doHash(field.getValue());
			}
			return objectHash;
		default:
			return t.hashCode();
		}
	}

	private boolean arrayEquals(JsonNode a, JsonNode b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!doEquivalent(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean objectEquals(JsonNode a, JsonNode b) {
		if (a.size() != b.size()) {
			return false;
		}
		// Equal sizes plus every key of a being found in b mean both objects have the same keys.
		Iterator<Map.Entry<String, JsonNode>> fields = a.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode other = b.get(field.getKey());
			if (other == null || !doEquivalent(field.getValue(), other)) {
				return false;
			}
		}
		return true;
	}
}
