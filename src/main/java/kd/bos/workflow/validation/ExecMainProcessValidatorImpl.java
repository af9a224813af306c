/*
 * Checks a whole process by running each validator of each registered set, in set order and then
 * validator order. For each validator it first gathers errors into a fresh list, then lets it add
 * validation data to the shared validationDatas list, and finally tags those errors with the set's
 * name before adding them to the returned list.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.validator.MainProcessValidatorImpl;
import kd.bos.workflow.validation.validator.MainProcessValidatorSet;

/**
 *
 * 基础的校验实现
 *
 */
public class ExecMainProcessValidatorImpl implements ExecMainProcessValidator {

    /**
     * Null until setValidatorSets or addValidatorSet runs; validate assumes it is set.
     */
    protected List<MainProcessValidatorSet> validatorSets;

    @Override
    public List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process,
        List<ValidationData> validationDatas, Map<String, Object> extParam) {
        List<ValidationError> allErrors = new ArrayList<ValidationError>();
        List<ValidationError> validatorErrors;
        for (MainProcessValidatorSet validatorSet : validatorSets) {
            for (MainProcessValidatorImpl validator : validatorSet.getValidators()) {
                validatorErrors = new ArrayList<ValidationError>();
                validator.validate(process, validatorErrors, extParam);
                // Runs even when this validator reported errors, so data is still collected from
                // every validator.
                validator.collectValidationDatas(process, validationDatas, extParam);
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
    public List<MainProcessValidatorSet> getValidatorSets() {
        return validatorSets;
    }

    public void setValidatorSets(List<MainProcessValidatorSet> validatorSets) {
        this.validatorSets = validatorSets;
    }

    public void addValidatorSet(MainProcessValidatorSet validatorSet) {
        if (validatorSets == null) {
            validatorSets = new ArrayList<MainProcessValidatorSet>();
        }
        validatorSets.add(validatorSet);
    }

}
