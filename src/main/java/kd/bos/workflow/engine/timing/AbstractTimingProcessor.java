/*
 * Base class for timing processors. Its getElement loads the BPMN model for a definition and
 * instance and returns the flow element with the given id, from which subclasses read their timing
 * settings.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public abstract class AbstractTimingProcessor implements ITimingProcessor {

    protected FlowElement getElement(Long processDefinitionId, Long processInstanceId, String elementId) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        return bpmnModel.getFlowElement(elementId);
    }
}
