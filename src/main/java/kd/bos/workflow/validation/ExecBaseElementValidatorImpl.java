/*
 * Runs every validator of every registered set against one flow element, in set order and then
 * validator order, and merges their errors into one returned list. Each validator both reports
 * errors and adds collected data to the caller's validationDatas list, so that one list gathers
 * data from all validators. Each error is tagged with the name of the set whose validator produced
 * it.
 */
package kd.bos.workflow.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.validation.validator.BaseElementValidatorImpl;
import kd.bos.workflow.validation.validator.BaseElementValidatorSet;

/**
 *
 * 基础的校验实现
 *
 */
public class ExecBaseElementValidatorImpl implements ExecBaseElementValidator {

    /**
     * Null until setValidatorSets or addValidatorSet runs, and validate loops over it directly, so
     * one of them must be called first.
     */
    protected List<BaseElementValidatorSet> validatorSets;

    @Override
    public List<ValidationError> validate(kd.bos.workflow.bpmn.model.Process process, FlowElement element,
        List<ValidationData> validationDatas, Map<String, Object> extParam) {
        List<ValidationError> allErrors = new ArrayList<ValidationError>();
        List<ValidationError> validatorErrors;
        for (BaseElementValidatorSet validatorSet : validatorSets) {
            for (BaseElementValidatorImpl validator : validatorSet.getValidators()) {
                // A fresh list per validator ensures only that validator's errors get the current
                // set's name; an empty result adds nothing.
                validatorErrors = new ArrayList<ValidationError>();
                validator.validate(element, validatorErrors, extParam);
                // Runs whether or not errors were found, so data is collected from every
                // validator.
                validator.collectValidationDatas(process, element, validationDatas, extParam);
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
    public List<BaseElementValidatorSet> getValidatorSets() {
        return validatorSets;
    }

    public void setValidatorSets(List<BaseElementValidatorSet> validatorSets) {
        this.validatorSets = validatorSets;
    }

    public void addValidatorSet(BaseElementValidatorSet validatorSet) {
        if (validatorSets == null) {
            validatorSets = new ArrayList<BaseElementValidatorSet>();
        }
        validatorSets.add(validatorSet);
    }

}
