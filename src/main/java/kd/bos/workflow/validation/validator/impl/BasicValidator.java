/*
 * Runs only the common element checks for a flow element, with errors marked as system errors, and
 * adds no validation data.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;

/**
 * flowElement的基本信息校验
 *
 */
public class BasicValidator extends BaseElementValidatorImpl {

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) {
        super.buildObjectInfo(flowElement, keyMapIn);
        // The caller's map is copied, so setting infoType does not change the map passed in.
        Map<String, Object> keyMap = new HashMap<>();
        keyMap.putAll(keyMapIn);
        keyMap.put("infoType", "systemError");
        super.validateBaseInfo(flowElement, errors, keyMap);
	}

	/**
	 * Left empty, so elements handled by this validator add nothing to the later data checks.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas,
            Map<String, Object> keyMap) {
	}
    
}
