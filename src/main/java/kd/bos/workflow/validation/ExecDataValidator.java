/*
 * Contract for checking collated process data and returning the errors found, plus the sets it
 * runs.
 */
package kd.bos.workflow.validation;

import java.util.List;

import kd.bos.workflow.validation.validator.DataValidatorSet;

/**
 *
 * 流程校验
 *
 */
public interface ExecDataValidator {

    List<ValidationError> validate(ValidationDataCollator dataCollator);

    List<DataValidatorSet> getValidatorSets();

}
