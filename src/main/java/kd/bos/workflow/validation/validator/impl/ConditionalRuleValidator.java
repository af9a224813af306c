/*
 * Turns every rule entry gathered by the collator into a ValidationError built from its validation
 * info, and appends each to the error list.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ConditionalRuleValidator extends DefaultValidator {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors)
	{
		// A null or empty rule list adds no errors.
		List<ValidationData> validationDatas = validationDataCollator.getRules();
		if (null != validationDatas && validationDatas.size() > 0) {
			for (ValidationData data : validationDatas) {
				ValidationInfo vInfo = data.getValidationInfo();
				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				errors.add(validationError);
			}
		}
	}
}
