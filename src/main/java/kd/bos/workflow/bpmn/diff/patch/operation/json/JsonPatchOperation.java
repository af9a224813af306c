/*
 * Base for JSON patch operations, keeping the pointer typed as JsonPointer next to the base
 * class's IPointer copy, and giving each operation its own Jackson mapper for building nodes.
 */
package kd.bos.workflow.bpmn.diff.patch.operation.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.bpmn.diff.patch.operation.AbstractPatchOperation;
import kd.bos.workflow.bpmn.diff.pointer.json.JsonPointer;
import kd.bos.workflow.bpmn.diff.util.JacksonUtils;

public abstract class JsonPatchOperation extends AbstractPatchOperation<JsonNode> {
    
    protected JsonPointer path;
    
    protected final ObjectMapper MAPPER = JacksonUtils.newMapper();

    protected JsonPatchOperation(String op, JsonPointer path) {
        super(op, path);
        this.path = path;
    }

    @Override
    public abstract JsonNode apply(JsonNode jsonNode);

}
