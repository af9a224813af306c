/*
 * Contract for checking a whole process definition: validate returns its errors and fills a
 * caller-supplied list with collected validation data.
 */
package kd.bos.workflow.validation;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.validator.MainProcessValidatorSet;

/**
 *
 * 流程校验
 *
 */
public interface ExecMainProcessValidator {

    List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process, List<ValidationData> validationDatas,
        Map<String, Object> extParam);

    List<MainProcessValidatorSet> getValidatorSets();
}
