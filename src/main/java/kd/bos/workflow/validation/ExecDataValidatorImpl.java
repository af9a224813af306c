/*
 * Runs each validator of each registered data set against one ValidationDataCollator, in set order
 * and then validator order, and concatenates their errors, tagging each with its set's name.
 * Unlike the element and process runners, it passes validators no list for collecting further
 * data.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.DataValidatorSet;

/**
 *
 * 基础的校验实现
 *
 */
public class ExecDataValidatorImpl implements ExecDataValidator {

    /**
     * Null until a setter or addValidatorSet supplies it; validate iterates it without a null
     * check.
     */
    protected List<DataValidatorSet> validatorSets;

    @Override
    public List<ValidationError> validate(ValidationDataCollator dataCollator) {
        List<ValidationError> allErrors = new ArrayList<ValidationError>();
        List<ValidationError> validatorErrors;
        for (DataValidatorSet validatorSet : validatorSets) {
            for (DataValidatorImpl validator : validatorSet.getValidators()) {
                // Fresh per validator so the set-name tag touches only that validator's errors; an
                // empty result adds nothing.
                validatorErrors = new ArrayList<ValidationError>();
                validator.validate(dataCollator, validatorErrors);
                if (!validatorErrors.isEmpty()) {
                    for (ValidationError error : validatorErrors) {
                        error.setValidatorSetName(validatorSet.getName());
                    }
                    allErrors.addAll(validatorErrors);
                }
            }
        }
        return allErrors;
    }

    @Override
    public List<DataValidatorSet> getValidatorSets() {
        return validatorSets;
    }

    public void setValidatorSets(List<DataValidatorSet> validatorSets) {
        this.validatorSets = validatorSets;
    }

    public void addValidatorSet(DataValidatorSet validatorSet) {
        if (validatorSets == null) {
            validatorSets = new ArrayList<DataValidatorSet>();
        }
        validatorSets.add(validatorSet);
    }

}
