/*
 * Binds the three-pass patch application to Jackson trees, so operations run over a JsonNode root.
 */
package kd.bos.workflow.bpmn.diff.patch;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import kd.bos.workflow.bpmn.diff.patch.operation.IPatchOperation;

public class JsonPatch extends AbstractPatch<JsonNode> {

    public JsonPatch(List<IPatchOperation<JsonNode>> operations) {
        super(operations);
    }

}
