/*
 * Add operation for JSON trees; all path walking and node creation comes from PathValueOperation
 * with op "add".
 */
package kd.bos.workflow.bpmn.diff.patch.operation.json;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.diff.pointer.json.JsonPointer;

public class JsonAddOperation extends PathValueOperation {

    public JsonAddOperation(JsonPointer path, JsonNode value) {
        super("add", path, value);
    }

}
