/*
 * Contract for checking one flow element of a process: validate returns the errors found and
 * receives a shared list for collected validation data, and getValidatorSets exposes the sets it
 * runs.
 */
package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;

/**
 *
 * 流程校验
 *
 */
public interface ExecBaseElementValidator {

    List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process, FlowElement element,
        List<ValidationData> validationDatas, Map<String, Object> extParam);

    List<BaseElementValidatorSet> getValidatorSets();
}
