/*
 * Builds the terminate branch of a dynamically altered workflow by adding an end event and a
 * sequence flow from a given flow node to it. The elements go into the working model, the dynamic
 * process and one copy of the model per language. createDynProcess first adds a clone of the
 * dynamic process to every language model, then creates and names the end event, then resolves the
 * flow label and creates the flow. Each element is cloned into every language model with the name
 * for that language. The end event is labelled "end" for business completion and "terminate"
 * otherwise; the flow label comes from a dynamic variable or from the dynamic type.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 动态节点处理器-终止
 */
public class TerminateProcessor extends DynProcessAbstractProcessor {

	/**
	 * Returns the new flow leading into the end event, after both elements have been copied into
	 * every entry of mulBpmnModel.
	 */
	@Override
	public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
		BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {

		initMulBpmnModel(dynProcess, mulBpmnModel);

		// The end event is only named and registered later, in handleEndEventMulBpmnModel.
		EndEvent endEvent = DynProcessProcessorUtil.createEndEvent(newBpmnModel);
		// 处理多语言
		String type = DynamicFlowUtil.getDynamicType(execution);
		handleEndEventMulBpmnModel(endEvent, dynProcess, newBpmnModel, mulBpmnModel, type);

		ILocaleString flowName = getSequenceFlowName(execution);
		// The working model's flow takes the label for the current locale (localeLang) and ends at
		// the new end event's id.
		SequenceFlow flow = DynProcessProcessorUtil.createSequenceFlow(flowNodeId, endEvent.getId(),
			flowName.get(this.localeLang), newBpmnModel, dynProcess);
		handleSequenceFlowMulBpmnModel(flow, flowName, mulBpmnModel);
		return flow;
	}

	private void handleSequenceFlowMulBpmnModel(SequenceFlow flow, ILocaleString flowName,
		Map<String, BpmnModel> mulBpmnModel) {
		for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
			// Each language gets its own clone, named with that language's text from flowName.
			SequenceFlow cloneSequence = flow.clone();
			cloneSequence.setName(flowName.get(entry.getKey()));
			mulBpmnModel.get(entry.getKey()).getMainProcess().addFlowElement(cloneSequence);
		}

	}

	/**
	 * Resolves the flow label from the DYNTYPENAME variable, falling back to the "terminate" text,
	 * or from the dynamic type.
	 */
	private ILocaleString getSequenceFlowName(ExecutionEntity execution) {
		ILocaleString flowSequenceName = new LocaleString();
		// 流程线上显示的文本，可能会动态更换
		Object dynTypeName = DynamicFlowUtil.getDynamicVariableValue(execution, VariableConstants.DYNTYPENAME);
		if (dynTypeName == null) {
			dynTypeName = ResManager.loadKDString("终止", "TerminateProcessor_0",
					"bos-wf-engine");
		}
        // A value wrapped in braces is read as a JSON map from language to text; any other value
        // is ignored and the label is chosen from the dynamic type.
        boolean startWithBrace = dynTypeName.toString().startsWith("{");
        boolean endWithBrace = dynTypeName.toString().endsWith("}");
        if (startWithBrace && endWithBrace) {
            final Map<String, String> mapType = SerializationUtils.fromJsonString(dynTypeName.toString(), Map.class);
            // If the JSON yields a null or empty map, the label stays the empty LocaleString
            // created above.
            if (mapType != null && !mapType.isEmpty()) {
                flowSequenceName = LocaleString.fromMap(mapType);
            }
        } else {
            // 按动态流程类型确定流程线名称
            String type = DynamicFlowUtil.getDynamicType(execution);
            switch (type) {
            case VariableConstants.DYNTYPE_BILLABORT:
                flowSequenceName = WfUtils.getPromptWordLocaleString("整单强制撤回", "TerminateProcessor_1",
                    "bos-wf-engine");
                break;
            // Forced abort and exception abort share the administrator-terminate label.
            case VariableConstants.DYNTYPE_FORCEABORT:
            case VariableConstants.DYNTYPE_BILLEXCEPABORT:
                flowSequenceName = WfUtils.getPromptWordLocaleString("管理员终止", "TerminateProcessor_2",
                    "bos-wf-engine");
                break;
            // 父流程跳转
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP:
                flowSequenceName = WFMultiLangConstants.getParentProcessJumpText();
                break;
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT:
                flowSequenceName = WFMultiLangConstants.getParentProcessAbortText();
                break;
            case VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW:
                flowSequenceName = WFMultiLangConstants.getParentProcessWithdrawText();
                break;
            case VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS:
                // 驳回到父流程终止
                flowSequenceName = WFMultiLangConstants.getRejectToParentProcessAbortText();
                break;
            case VariableConstants.DYNTYPE_AUDITABORT:
                flowSequenceName = WfUtils.getPromptWordLocaleString("审批终止", "TerminateProcessor_3",
                    "bos-wf-engine");
                break;
            case VariableConstants.DYNTYPE_MEETBILLCLOSE:
                flowSequenceName = WfUtils.getPromptWordLocaleString("业务完结", "TerminateProcessor_4",
                    "bos-wf-engine");
                break;
            case VariableConstants.DYNTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS:
                flowSequenceName = WFMultiLangConstants.getAbendText();
                break;
            // An unlisted type leaves the label as the empty LocaleString.
            default:
                break;
            }
        }
		return flowSequenceName;
	}

	private void handleEndEventMulBpmnModel(EndEvent endEvent, Process dynProcess, BpmnModel bpmnModel,
		Map<String, BpmnModel> mulBpmnModel, String type) {

		// The constant is on the left, so a null type falls through to the "terminate" label.
		ILocaleString endEventName = VariableConstants.DYNTYPE_MEETBILLCLOSE.equalsIgnoreCase(type)
				? WfUtils.getPromptWordLocaleString("结束",
						"TerminateProcessor_5", "bos-wf-engine")
				: WfUtils.getPromptWordLocaleString("终止",
						"TerminateProcessor_0", "bos-wf-engine");
		// The clones are taken before the original is renamed, so each clone's name is set
		// explicitly from its language key.
		for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {

				String lang = entry.getKey();
				EndEvent cloneEndEvent = endEvent.clone();
				cloneEndEvent.setName(endEventName.get(lang));
				mulBpmnModel.get(lang).getMainProcess().addFlowElement(cloneEndEvent);
			
		}
		// The original end event, named for the current locale, goes into both the working model's
		// main process and the dynamic process.
		endEvent.setName(endEventName.get(this.localeLang));
		bpmnModel.getMainProcess().addFlowElement(endEvent);
		dynProcess.addFlowElement(endEvent);
	}

	private void initMulBpmnModel(Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
		for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
			// Each language model receives its own clone of the dynamic process.
			mulBpmnModel.get(entry.getKey()).addProcess(dynProcess.clone());
		}
	}
}
