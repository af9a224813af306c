/*
 * Validator for boundary events whose collect and validate steps both have empty bodies, so these
 * events add no data and report no errors.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;

public class BoundaryEventValidator extends BaseElementValidatorImpl {

	/**
	 * Nothing is added to validationDatas for a boundary event.
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement,
			List<ValidationData> validationDatas, Map<String, Object> keyMap) {
	}

	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap) {
	}

}
