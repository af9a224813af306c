/*
 * Checks an end event's connections directly on the flow element: it must have no outgoing flow
 * and at least one incoming flow. Each broken rule appends one system-error entry. No data is
 * collected for the collator, so all the work happens in validate.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 结束事件校验器
 * 校验结束事件的前后连线是否正确
 */
public class EndEventValidator extends BaseElementValidatorImpl {

    @Override
    public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement baseElement, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
    }

    @Override
    public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        // Runs before the copy, so whatever it puts into keyMapIn is carried into keyMap. The copy
        // keeps the infoType entry out of the caller's map.
        super.buildObjectInfo(flowElement, keyMapIn);
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");

        EndEvent endEvent = (EndEvent) flowElement;
        // The two checks are independent, so an end event with outgoing flows and no incoming ones
        // yields two errors.
        if (!endEvent.getOutgoingFlows().isEmpty()) {
            String info = ResManager.loadKDString("结束节点是终止位置的节点，不能有离开的连线", "EndEventValidator_0", "bos-wf-engine", new Object[0]);
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            errors.add(validationError);
        }
        if (endEvent.getIncomingFlows().isEmpty()) {
            String info =  ResManager.loadKDString("结束节点是终止位置的节点，必须连接其他节点", "EndEventValidator_1", "bos-wf-engine", new Object[0]);
            ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
            validationError.setInfo(info);
            errors.add(validationError);
        }

    }


}
