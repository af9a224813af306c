/*
 * Creates the single sequence flow for dynamic jumps such as a jump, a reject, a whole-bill
 * withdraw or a return to the rejecting node. The flow leads from the current node to a target
 * node and is named after the execution's dynamic type. createDynProcess resolves the target,
 * names the flow, and then gives every language model a clone carrying the name in that language.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 动态流程
 */
public class DynFlowProcessor extends DynProcessAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        // The target comes from params "nextnodeid" first, then from the current task's NEXTNODEID
        // variable. It stays null when both are absent or there is no current task.
        String nextNodeId = null;
        if (params != null) {
            if (params.get("nextnodeid") != null) {
                nextNodeId = (String) params.get("nextnodeid");
            }
        }
        if(WfUtils.isEmpty(nextNodeId)&& execution.getCurrentTask()!=null) {
            nextNodeId = (String)execution.getCurrentTask().getVariable(VariableConstants.NEXTNODEID);
        }
        ILocaleString nameLocale = getSequenceFlowName(execution);
        // The flow stores the name as the LocaleString's toString value, and the language models
        // get per-language names below.
        SequenceFlow flow = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, nextNodeId, nameLocale.toString(), newBpmnModel, dynProcess);
        handleMulBpmnModel(flow, nameLocale, mulBpmnModel);
        return flow;
    }

    private void handleMulBpmnModel(SequenceFlow flow, ILocaleString nameLocale, Map<String, BpmnModel> mulBpmnModel) {
        // Each language model receives a new Process that holds only the clone. The clone keeps
        // the flow's id but takes that language's name, and an empty map adds nothing.
        for (Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            String lang = entry.getKey();
            SequenceFlow cloneSequenceFlow = flow.clone();
            cloneSequenceFlow.setName(nameLocale.get(lang));
            Process process = new Process();
            process.addFlowElement(cloneSequenceFlow);
            entry.getValue().addProcess(process);
        }
    }

    /**
     * A null type, an expire skip or any unlisted type returns an empty LocaleString. A return to
     * the rejecting node reads "提交" when the current element is a plain user task, and "重新审批"
     * otherwise, including when there is no current element.
     */
    private ILocaleString getSequenceFlowName(ExecutionEntity execution) {
        ILocaleString nameLocale = new LocaleString();
        FlowElement flowElement = execution.getCurrentFlowElement();
        String type = DynamicFlowUtil.getDynamicType(execution);
        if(type==null) {
            return nameLocale;
        }
        switch (type) {
            case VariableConstants.DYNTYPE_JUMP:
                nameLocale = WfUtils.getPromptWordLocaleString("跳转", "DynamicFlowUtil_3", "bos-wf-engine");
                break;
            case VariableConstants.DYNTYPE_REJECT:
                nameLocale = WfUtils.getPromptWordLocaleString("驳回", "DynamicFlowUtil_4", "bos-wf-engine");
                break;
            case VariableConstants.DYNTYPE_BILLWITHDRAWJUMP:
                nameLocale = WfUtils.getPromptWordLocaleString("整单撤回", "DynFlowProcessor_3", "bos-wf-engine");
                break;
            case VariableConstants.DYNTYPE_BACKTOREJECTNODE:
                if(flowElement!=null && BpmnModelUtil.instanceofUserTaskOnly(flowElement.getType())) {
                    nameLocale = WfUtils.getPromptWordLocaleString("提交", "UserTaskActivityBehavior_1", "bos-wf-engine");
                }else{
                    nameLocale = WfUtils.getPromptWordLocaleString("重新审批", "DynFlowProcessor_0", "bos-wf-engine");
                }
                break;
            case VariableConstants.DYNTYPE_EXPIRESKIP:
            default:
                break;
        }
        return nameLocale;
    }
}
