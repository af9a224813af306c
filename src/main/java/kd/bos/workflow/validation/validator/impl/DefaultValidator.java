/*
 * Turns every entry the collator holds as default validation data into a validation error, with no
 * further check. Each entry's ValidationInfo is passed to ValidatorUtil, and the result is
 * appended to the shared error list.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 流程定义校验之默认校验器
 */
public class DefaultValidator extends DataValidatorImpl {
    
	@Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getDefaultValidationData();
        // A null or empty list adds nothing to errors.
        if (null == validationDatas || validationDatas.size() <= 0) {
            return;
        }
        
        for(ValidationData data:validationDatas){
            ValidationInfo vInfo = data.getValidationInfo();
            ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
            errors.add(validationError);
        }
    }
}
