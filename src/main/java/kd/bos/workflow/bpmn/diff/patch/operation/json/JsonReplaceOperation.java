package kd.bos.workflow.bpmn.diff.patch.operation.json;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.diff.pointer.json.JsonPointer;

/**
 * Replaces the value at the path; a null value stands for a removal. The value it replaces is
 * kept with the operation.
 */
public class JsonReplaceOperation extends PathValueOperation {

	/**
	 * The value at the path before the replacement; the new value goes to the superclass.
	 */
	protected final JsonNode oldValue;

	public JsonReplaceOperation(JsonPointer path, JsonNode value, JsonNode oldValue) {
		super("replace", path, value);
		this.oldValue = oldValue;
	}
}
