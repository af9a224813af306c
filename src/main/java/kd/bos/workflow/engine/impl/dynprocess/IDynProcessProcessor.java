/*
 * Contract for processors that, given an execution and a node id, build dynamic content into the
 * supplied models and return a sequence flow, and that merge a BPMN model's dynamic content for a
 * node.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface IDynProcessProcessor {

    SequenceFlow createDynProcess(ExecutionEntity execution, String nodeId, BpmnModel bpmnModel, BpmnModel dynBpmnModel,
        Process dynProcess, Map<String, BpmnModel> bpmnModelMap, Map<String, Object> config);

    void mergeDynBpmnModel(BpmnModel bpmnModel, String nodeId);

}
